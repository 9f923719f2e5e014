/*
 * Draws one row of the offline library and keeps its download indicator up to date. It inflates
 * offline_video_cell and looks up its child views once in onViewCreated. The inherited
 * DownloadTrackerView calls one state callback per download status. Each callback sets the status
 * text and its colour, the icon, whether the cancel button shows, and the progress ring. bind
 * fills in the title, collection name and thumbnail, then starts tracking the video's id, and
 * unbind hands off to the inherited reset.
 */
package tv.vhx.lists.offline

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.getProgress
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.download.ui.DownloadTrackerView
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class OfflineVideoView : DownloadTrackerView {

    private lateinit var thumb: ImageView
    private lateinit var stateText: TextView
    private lateinit var stateIcon: ImageView
    private lateinit var progressRing: ProgressBar
    /**
     * These views are public so the holder can attach click listeners to the cancel button and the
     * state area.
     */
    lateinit var cancelDownload: TextView
    lateinit var title: TextView
    lateinit var collection: TextView
    lateinit var state: RelativeLayout

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun getLayoutResId(): Int {
        return R.layout.offline_video_cell
    }

    override fun onViewCreated(view: View) {
        thumb = view.findViewById(R.id.offline_video_thumb)
        stateText = view.findViewById(R.id.offline_video_state_text)
        stateIcon = view.findViewById(R.id.offline_video_state_icon)
        // On the dark theme the ring is forced visible; the theme preference is read only once,
        // when the view is created.
        progressRing = view.findViewById<ProgressBar>(R.id.offline_video_progress).apply {
            if (!VHXApplication.preferences.useLightTheme) {
                enforceProgressIsVisible()
            }
        }
        cancelDownload = view.findViewById(R.id.offline_video_cancel)
        title = view.findViewById(R.id.offline_video_title)
        collection = view.findViewById(R.id.offline_video_collection)
        state = view.findViewById(R.id.offline_video_state)
    }

    override fun onQueuedState(offlineVideo: OfflineVideo) {
        stateText.text = context.getString(R.string.library_offline_queued_button)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))
        cancelDownload.visibility = View.GONE
        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_stop))
        progressRing.progress = offlineVideo.getProgress()
        progressRing.visibility = View.VISIBLE
    }

    override fun onDownloadingState(offlineVideo: OfflineVideo) {
        val progress = offlineVideo.getProgress()
        // A progress of 42 shows the syncing label followed by "• 42%", while a value above 100
        // shows the label alone; the ring still gets the raw value.
        val text = if (progress <= 100) {
            context.getString(R.string.library_offline_syncing_text) + " \u2022 " + progress + "%"
        }
        else {
            context.getString(R.string.library_offline_syncing_text)
        }
        stateText.text = text
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))
        cancelDownload.visibility = View.GONE
        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_stop))
        progressRing.progress = progress
        progressRing.visibility = View.VISIBLE
    }

    override fun onWaitingConnectionState(offlineVideo: OfflineVideo) {
        stateText.text = context.getString(R.string.library_offline_waiting_wifi_button)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))
        cancelDownload.visibility = View.GONE
        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_wifi))
        progressRing.progress = offlineVideo.getProgress()
        progressRing.visibility = View.VISIBLE
    }

    /**
     * The id argument is a placeholder, since onDownloadNotFound never reads it.
     */
    override fun onStoppedState(offlineVideo: OfflineVideo) {
        // For Offline library, the "stopped" state is identical to the "not found" state
        onDownloadNotFound(0L)
    }

    override fun onCompletedState(offlineVideo: OfflineVideo) {
        // Shows the downloaded byte count as a short size string, in the secondary text colour
        // instead of the subtitle colour used by the other states.
        stateText.text = Formatter.formatShortFileSize(context, offlineVideo.currentBytes)
        stateText.setTextColor(ThemeManager.getAttributeColor(context, R.attr.secondaryTextColor))
        cancelDownload.visibility = View.GONE
        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_remove))
        // INVISIBLE keeps the ring's layout space, so the row does not shift when a download
        // finishes.
        progressRing.visibility = View.INVISIBLE
    }

    override fun onDownloadNotFound(videoId: Long) {
        stateText.text = context.getString(R.string.library_offline_stopped_text)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))
        // This is the only state that shows the cancel button; every other callback hides it.
        cancelDownload.visibility = View.VISIBLE
        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_down))
        progressRing.visibility = View.VISIBLE
    }

    fun bind(offlineVideo: OfflineVideo) {
        // The icon tint is reapplied on every bind, even when the content below is kept.
        stateIcon.setColorFilter(ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))
        // If the title already on screen is non-blank and equals the new title, the thumbnail,
        // collection name and ring progress are left unchanged. Otherwise all of them are
        // reloaded.
        if (!title.text.isNullOrBlank() && title.text.toString() == offlineVideo.title) {
            // View is already displaying this item
        }
        else {
            ImageHelper.load(thumb, offlineVideo.getListThumbnailOrBlank())
            title.text = offlineVideo.title
            collection.text = offlineVideo.parentName
            progressRing.progress = offlineVideo.getProgress()
        }

        // Tracking starts on every bind, even when the content was kept, so the state callbacks
        // follow the newly bound id.
        startTracking(offlineVideo.id)
    }

    fun unbind() {
        reset()
    }
}
