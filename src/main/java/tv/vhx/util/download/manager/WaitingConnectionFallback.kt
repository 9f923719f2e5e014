/*
 * On any error, marks the video WAITING_CONNECTION through the manager, passing a null videoId on
 * as is; the error is neither logged nor rethrown.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus

internal class WaitingConnectionFallback(
        private val videoId: Long?,
        private val manager: DLManager
) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        manager.updateStatus(videoId, DownloadStatus.WAITING_CONNECTION)
    }

}
