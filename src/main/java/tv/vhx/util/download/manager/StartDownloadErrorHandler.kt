/*
 * Sends an error to DLManager.handleExceptions together with the id of the offline video it holds.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal class StartDownloadErrorHandler(
    private val offlineVideo: OfflineVideo
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = DLManager.handleExceptions(offlineVideo.id, error)
}
