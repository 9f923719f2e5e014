/*
 * Keeps one video's server-side download record in step with its local download item each time an
 * OfflineVideo is passed in. The item is looked up by the video id. Its status comes from the
 * item's state, or it is marked as waiting for a connection when the current one is not allowed.
 * Sizes are then reported, and paused, failed or completed items move the queue on to the next
 * video.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadState

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.getTotalSize
import tv.vhx.home.NotificationBadgeManager

internal class DownloadStateUpdater(private val videoId: Long) : (OfflineVideo) -> Unit {

    override fun invoke(video: OfflineVideo) {
        // Items are looked up by the video id as a string.
        val item = DLManager.contentManager.findItem(videoId.toString())
        if (item != null) {
            val updatedStatus: DownloadStatus
            // While the connection is allowed, the status reported follows the downloader's own
            // state.
            if (DLManager.hasAllowedConnection) {
                DLManager.downloadNotificationManager.updateNotification(item, video.title)
                updatedStatus = DownloadStatus.from(item.state)
            } else {
                // Downloading is not allowed on the current connection, so pause and wait for one
                item.pauseDownload()
                DLManager.downloadNotificationManager.cancelNotification(item.itemId)
                updatedStatus = DownloadStatus.WAITING_CONNECTION
            }

            offlineContentApi.updateDownload(
                    videoId, updatedStatus.code, item.downloadedSizeBytes, item.getTotalSize())

            // Paused and failed items no longer occupy the download slot, so the next video is
            // prepared.
            if (item.state == DownloadState.PAUSED || item.state == DownloadState.FAILED) {
                DLManager.prepareNextVideoToDownload()
            } else if (item.state == DownloadState.COMPLETED) {

                // The completion event goes out only while the passed video is not yet marked
                // completed.
                if (!video.isCompleted) {
                    AnalyticsClient.sendEvent(
                            PlatformEventType.VIDEO_DOWNLOAD_COMPLETED, uniqueName = video.id, itemType = AnalyticsItemType.Video, itemTitle = video.title)
                }

                offlineContentApi.updateDownloadPath(
                        videoId, DLManager.contentManager.getPlaybackURL(item.itemId))

                DLManager.prepareNextVideoToDownload()
                DLManager.retrySubtitlesDownload()

                NotificationBadgeManager.updateShowBadgeForLibrary(true)
            }
        } else {
            // No item exists for this id, so any notification left for it is removed.
            DLManager.downloadNotificationManager.cancelNotification(videoId.toString())
        }

    }
}
