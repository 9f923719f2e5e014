/*
 * Recovers from an error by fetching the video by id from the remote API and converting it into a
 * saved OfflineVideo.
 */
package tv.vhx.util.download.manager

import io.reactivex.SingleSource
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.interactors.brand.BrandInteractor

internal class VideoFetchFallback(private val videoId: Long) : Function1<Throwable, SingleSource<out OfflineVideo>> {

    /**
     * REMOTE priority skips local data; singleOrError fails if the fetch emits nothing or more
     * than one item, and the incoming error is discarded.
     */
    override fun invoke(error: Throwable): SingleSource<out OfflineVideo> {
        return BrandInteractor.siteApiClient
                .video(videoId)
                .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                .singleOrError()
                .map { OfflineVideoMapper(it) }
    }

}
