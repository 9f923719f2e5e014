/*
 * Connects one offline-video row to the adapter's ActionListener and to a DownloadActionHandler.
 * bind records the video id and fills the view, and unbind sets the id back to 0L. Tapping the row
 * reports the item as selected. The cancel button and the state area each ask the handler to
 * resolve a download action, and the handler's callback asks the listener to delete the row. Every
 * listener reads videoId and adapterPosition when the tap happens, so they follow whatever bind
 * last set.
 */
package tv.vhx.lists.offline

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.Device
import tv.vhx.util.download.ui.DownloadActionHandler

class OfflineVideoHolder(itemView: OfflineVideoView, private val actionListener: OfflineVideoAdapter.ActionListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Holds the id of the bound video and is 0L while unbound; all click paths pass this value on.
     */
    var videoId: Long = 0L

    private var downloadActionHandler: DownloadActionHandler? = null

    init {
        // Length of the tap lockout on mobile devices: one second, or 1000 ms.
        val delayMillis = TimeUnit.SECONDS.toMillis(1)

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Debounce repeated taps on mobile devices
                if (Device.isMobile()) {
                    // The row ignores taps until the delayed post makes it clickable again; on
                    // non-mobile devices there is no lockout.
                    itemView.isClickable = false
                    itemView.postDelayed({ itemView.isClickable = true }, delayMillis)
                }

                actionListener.onItemSelected(itemView, adapterPosition, videoId)
            }

        })

        // The callback asks the listener to delete this row, using the position and id read when
        // the callback runs.
        downloadActionHandler = DownloadActionHandler.Builder().build({
            actionListener.deleteItem(adapterPosition, videoId)
        })

        itemView.cancelDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (Device.isMobile()) {
                    itemView.cancelDownload.isClickable = false
                    itemView.cancelDownload.postDelayed({ itemView.cancelDownload.isClickable = true }, delayMillis)
                }

                // Passes a fixed COMPLETED status here, whereas the state area passes the view's
                // current status.
                downloadActionHandler?.resolveAction(itemView.context, videoId, null, DownloadStatus.COMPLETED)
            }

        })

        itemView.state.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // currentStatus is whatever status the tracking view holds at the moment of the
                // tap.
                downloadActionHandler?.resolveAction(itemView.context, videoId, null, itemView.currentStatus)
            }
        })
    }

    fun bind(offlineVideo: OfflineVideo) {
        // The constructor only accepts an OfflineVideoView, so this cast matches what was passed
        // in.
        val view = itemView as OfflineVideoView
        videoId = offlineVideo.id
        view.bind(offlineVideo)
    }

    fun unbind() {
        val view = itemView as OfflineVideoView
        videoId = 0L
        view.unbind()
    }
}
