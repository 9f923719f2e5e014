/*
 * Renders the tracked download state as a sync button with an icon, a short and an expanded label,
 * and a progress bar. Each state hook picks text from two label arrays by fixed index and calls
 * setSyncIconRes, which switches between the plain icon and the progress view with its own icon.
 * Stopped states and reset both fall back to onDownloadNotFound, the same idle look as when
 * nothing is stored. setMode runs once at view creation with NORMAL, so the short label is shown
 * and the expanded one is hidden.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.getProgress
import tv.vhx.util.download.enforceProgressIsVisible

class VideoSyncButton : DownloadTrackerView {

    private var syncIcon: ImageView? = null
    private var syncStateLabel: TextView? = null
    private var expandedSyncStateLabel: TextView? = null
    private var syncProgressView: View? = null
    private var syncProgressIcon: ImageView? = null
    private var syncProgressBar: ProgressBar? = null

    /**
     * Last icon applied; starting at 0 means the first real resource is never skipped.
     */
    private var syncIconRes: Int = 0

    /**
     * Built on first use and uppercased with the default locale; index 0 queued, 1 downloading, 2
     * waiting for connection, 3 completed.
     */
    private val stateLabels: Array<String> by lazy {
        arrayOf(
                resources.getString(R.string.library_offline_queued_button).toUpperCase(),
                resources.getString(R.string.library_offline_stop_download_collapsed_button).toUpperCase(),
                resources.getString(R.string.library_offline_waiting_wifi_collapsed_button).toUpperCase(),
                resources.getString(R.string.general_remove_button).toUpperCase()
        )
    }

    /**
     * Index 0 is the idle download prompt, so the state labels sit one slot higher than in
     * stateLabels: queued 1, downloading 2, waiting 3, completed 4.
     */
    private val expandedStateLabels: Array<String> by lazy {
        arrayOf(
                resources.getString(R.string.library_offline_download_cta_button).toUpperCase(),
                resources.getString(R.string.library_offline_stop_download_cta_button).toUpperCase(),
                resources.getString(R.string.library_offline_stop_download_expanded_button).toUpperCase(),
                resources.getString(R.string.library_offline_waiting_wifi_expanded_button).toUpperCase(),
                resources.getString(R.string.library_offline_remove_download_cta_button).toUpperCase()
        )
    }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    /**
     * Repeated values return early, so going from QUEUED to IN_PROGRESS (both ic_sync_stop)
     * changes nothing. The visibility changes are posted to run later, while syncIconRes is
     * updated at once.
     */
    private fun setSyncIconRes(value: Int) {
        if (value == syncIconRes) {
            return
        }

        // The download icon shows the plain icon and hides the progress view; any other resource
        // goes into the progress icon and shows the progress view.
        if (value == R.drawable.ic_sync_download) {
            syncIcon?.post {
                syncIcon?.visibility = View.VISIBLE
                syncProgressView?.visibility = View.INVISIBLE
            }
        } else {
            syncProgressView?.post {
                syncProgressIcon?.setImageResource(value)
                syncIcon?.visibility = View.INVISIBLE
                syncProgressView?.visibility = View.VISIBLE
            }
        }

        syncIconRes = value
    }

    /**
     * Avoids setting the same text again; a null value leaves the current text as it is.
     */
    private fun TextView.setIfChanged(newValue: String?) {
        if (newValue == text) {
            return
        }

        if (newValue != null) {
            text = newValue
        }
    }

    override fun onViewCreated(view: View) {
        syncIcon = view.findViewById(R.id.sync_icon)

        syncStateLabel = view.findViewById(R.id.sync_state_label)

        syncProgressView = view.findViewById(R.id.sync_progress)
        syncProgressIcon = view.findViewById(R.id.sync_progress_icon)
        syncProgressBar = view.findViewById(R.id.sync_progress_bar)

        expandedSyncStateLabel = view.findViewById(R.id.expanded_sync_state_label)

        setMode(SyncButtonMode.NORMAL)

        syncProgressBar?.enforceProgressIsVisible()
    }

    @Synchronized override fun onQueuedState(offlineVideo: OfflineVideo) {
        syncStateLabel?.setIfChanged(stateLabels[0])
        expandedSyncStateLabel?.setIfChanged(expandedStateLabels[1])
        setSyncIconRes(R.drawable.ic_sync_stop)
        // Queued shows an empty bar instead of the entry's progress.
        syncProgressBar?.progress = 0
    }

    override fun onDownloadingState(offlineVideo: OfflineVideo) {
        syncStateLabel?.setIfChanged(stateLabels[1])
        expandedSyncStateLabel?.setIfChanged(expandedStateLabels[2])
        setSyncIconRes(R.drawable.ic_sync_stop)
        syncProgressBar?.progress = offlineVideo.getProgress()
    }

    override fun onWaitingConnectionState(offlineVideo: OfflineVideo) {
        syncStateLabel?.setIfChanged(stateLabels[2])
        expandedSyncStateLabel?.setIfChanged(expandedStateLabels[3])
        setSyncIconRes(R.drawable.ic_sync_wifi)
        // Waiting keeps the last progress visible under the wifi icon.
        syncProgressBar?.progress = offlineVideo.getProgress()
    }

    override fun onStoppedState(offlineVideo: OfflineVideo) {
        // Stopped, paused, empty and failed entries all show the same idle look as a missing
        // download.
        onDownloadNotFound(offlineVideo.id)
    }

    override fun onCompletedState(offlineVideo: OfflineVideo) {
        syncStateLabel?.setIfChanged(stateLabels[3])
        expandedSyncStateLabel?.setIfChanged(expandedStateLabels[4])
        setSyncIconRes(R.drawable.ic_sync_remove)
        syncProgressBar?.progress = 0
    }

    override fun onDownloadNotFound(videoId: Long) {
        // The short label is cleared and the progress bar is left as it is; only the icon switch
        // hides the progress view.
        syncStateLabel?.text = ""
        expandedSyncStateLabel?.text = expandedStateLabels[0]
        setSyncIconRes(R.drawable.ic_sync_download)
    }

    override fun reset() {
        super.reset()

        // The id argument is not read by onDownloadNotFound here, so 0L is only a placeholder to
        // restore the idle look.
        onDownloadNotFound(0L)
    }

    private fun setMode(mode: SyncButtonMode) {
        when (mode) {
            SyncButtonMode.NORMAL -> {
                expandedSyncStateLabel?.visibility = View.GONE
                syncStateLabel?.visibility = View.VISIBLE
            }

            SyncButtonMode.EXPANDED -> {
                expandedSyncStateLabel?.visibility = View.VISIBLE
                syncStateLabel?.visibility = View.GONE
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.sync_button_layout

    companion object {
        enum class SyncButtonMode {
            NORMAL,
            EXPANDED
        }
    }
}
