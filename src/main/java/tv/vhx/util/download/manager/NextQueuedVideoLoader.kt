/*
 * Recovers from an error by loading the first queued download, blocking the caller until storage
 * answers; the error is discarded.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object NextQueuedVideoLoader : Function1<Throwable, OfflineVideo> {

    override fun invoke(error: Throwable): OfflineVideo {
        return offlineContentApi.firstQueuedDownload()
                .blockingGet()
    }

}
