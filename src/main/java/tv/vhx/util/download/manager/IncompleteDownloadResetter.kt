/*
 * Puts an unfinished video back in the queue and asks DLManager to prepare the next download;
 * completed videos are left as they are.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object IncompleteDownloadResetter : Function1<OfflineVideo, Unit> {

    override fun invoke(video: OfflineVideo) {
        if (!video.isCompleted) {
            offlineContentApi.updateDownloadStatus(video.id, DownloadStatus.QUEUED.code)
            DLManager.prepareNextVideoToDownload()
        }
    }

}
