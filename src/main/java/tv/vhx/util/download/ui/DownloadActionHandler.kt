/*
 * Turns a tap on a download control into a download manager call based on the current status.
 * Idle, stopped, paused or failed downloads are enqueued, pending or running ones are stopped, and
 * completed ones are removed. The matching optional callback from Builder.build then runs.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.widget.Toast
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.Exceptions

/**
 * Acts on a tap on a download control by the download's status, as the views' icons say.
 */
class DownloadActionHandler private constructor(
    private val onRemoved: (() -> Unit)?,
    private val onDownloadRequested: ((Long) -> Unit)?,
    private val onPendingClicked: ((Long) -> Unit)?
) {

    class Builder {
        fun build(
            onRemoved: (() -> Unit)? = null,
            onDownloadRequested: ((Long) -> Unit)? = null,
            onPendingClicked: ((Long) -> Unit)? = null
        ) = DownloadActionHandler(onRemoved, onDownloadRequested, onPendingClicked)
    }

    fun resolveAction(context: Context, videoId: Long, parentId: Long?, status: DownloadStatus) {
        when (status) {
            // If enqueue reports that the user is not signed in, a sign-in toast is shown and
            // onDownloadRequested is skipped.
            DownloadStatus.NONE, DownloadStatus.STOPPED, DownloadStatus.PAUSED, DownloadStatus.FAILED -> {
                try {
                    DLManager.enqueue(videoId)
                } catch (e: Exceptions.AuthenticationException) {
                    Toast.makeText(context, R.string.general_renew_message_text_sign_in_only, Toast.LENGTH_LONG).show()
                    return
                }
                onDownloadRequested?.invoke(videoId)
            }
            // WAITING_CONNECTION counts as pending, so a tap also stops a download that is waiting
            // for a connection.
            DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS, DownloadStatus.WAITING_CONNECTION -> {
                DLManager.stop(videoId)
                onPendingClicked?.invoke(videoId)
            }
            DownloadStatus.COMPLETED -> {
                DLManager.cancelSync(videoId)
                onRemoved?.invoke()
            }
        }
    }
}
