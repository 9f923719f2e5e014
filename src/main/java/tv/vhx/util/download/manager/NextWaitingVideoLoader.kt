/*
 * Ignores the count and blocks until the first download waiting for a connection is loaded.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object NextWaitingVideoLoader : Function1<Int, OfflineVideo> {

    override fun invoke(count: Int): OfflineVideo {
        return offlineContentApi.firstWaitingConnectionDownload().blockingGet()
    }

}
