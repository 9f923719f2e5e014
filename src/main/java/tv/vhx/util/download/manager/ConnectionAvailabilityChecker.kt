package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object ConnectionAvailabilityChecker : Function1<OfflineVideo, Boolean> {

    override fun invoke(it: OfflineVideo): Boolean {
        val isDownloadable = DLManager.hasAllowedConnection
        // Writes only when the status must change, so repeated checks skip redundant updates; byte
        // counts are kept.
        if (!isDownloadable && it.status != DownloadStatus.WAITING_CONNECTION) {
            offlineContentApi.updateDownload(it.id, DownloadStatus.WAITING_CONNECTION.code, it.currentBytes, it.totalBytes)
        }
        return isDownloadable
    }

}
