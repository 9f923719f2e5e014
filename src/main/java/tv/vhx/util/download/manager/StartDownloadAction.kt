/*
 * Hands each video it receives to DLManager.startDownload and emits nothing back.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object StartDownloadAction : Function1<OfflineVideo, Unit> {

    override fun invoke(video: OfflineVideo) {
        DLManager.startDownload(video)
    }

}
