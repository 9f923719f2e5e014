/*
 * Resolves what a download tap should do for a video. It loads the download status off the main
 * thread, then passes that status to a DownloadActionHandler on the main thread. Nothing runs
 * until the returned Completable is subscribed.
 */
package tv.vhx.controllers

import android.content.Context
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.extension.debugLog
import tv.vhx.util.download.asyncDownloadStatus
import tv.vhx.util.download.ui.DownloadActionHandler

class DownloadController(val context: Context) {

    private val actionHandlers: MutableMap<OttVideo, DownloadActionHandler> = mutableMapOf()

    fun download(video: OttVideo, parentId: Long?, onDownloadAction: ((Long) -> Unit)? = null): Completable {
        // The status is loaded on the io scheduler, and resolveAction runs on the main thread.
        // Errors are logged and still reach the subscriber. ignoreElement drops the mapped value,
        // so the Completable signals only completion or failure.
        return (video as Item).asyncDownloadStatus
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { debugLog("[DOWNLOAD] - Error solving status for video ${video.id}", it) }
                    .map { status ->
                        getDownloadActionHandler(video, onDownloadAction).resolveAction(context, video.id, parentId, status)
                    }
                    .ignoreElement()
    }

    /**
     * When no stored handler exists, it builds a new one and uses the same callback for both a
     * download request and a tap on a pending download.
     */
    private fun getDownloadActionHandler(video: OttVideo, onDownloadAction: ((Long) -> Unit)?): DownloadActionHandler {
        return actionHandlers[video] ?: DownloadActionHandler.Builder().build(
                onDownloadRequested = onDownloadAction,
                onPendingClicked = onDownloadAction
        )
    }
}
