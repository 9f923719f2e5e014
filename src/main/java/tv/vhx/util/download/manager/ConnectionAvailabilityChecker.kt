/*
 * Reports whether DLManager currently allows downloading on this connection, and stores a
 * WAITING_CONNECTION status for the video when it does not.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object ConnectionAvailabilityChecker : Function1<OfflineVideo, Boolean> {

    override fun invoke(video: OfflineVideo): Boolean {
        val isDownloadable = DLManager.hasAllowedConnection
        // Videos already marked waiting are not rewritten; the current and total byte counts are
        // written back unchanged.
        if (!isDownloadable && video.status != DownloadStatus.WAITING_CONNECTION) {
            offlineContentApi.updateDownload(video.id, DownloadStatus.WAITING_CONNECTION.code, video.currentBytes, video.totalBytes)
        }
        return isDownloadable
    }

}
