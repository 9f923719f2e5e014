/*
 * Turns a fetched Video into a stored OfflineVideo: catalogue fields are copied, the next download
 * order comes from storage, and the record is saved before it is returned.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

internal object OfflineVideoMapper : Function1<Video, OfflineVideo> {

    /**
     * A null title becomes an empty string and a null canonical collection id becomes 0L; the
     * download order is read with a blocking call, so the calling thread waits for storage.
     */
    override fun invoke(video: Video): OfflineVideo {
        // Download state fields keep their constructor defaults
        val offlineVideo = OfflineVideo(video.id,
                video.parentName,
                downloadOrder = offlineContentApi.blockingGetNextDownloadOrder(),
                description = video.description,
                shortDescription = video.shortDescription,
                pageUrl = video.pageUrl,
                thumbnails = video.thumbnails,
                title = video.title ?: "",
                commentsEnabled = video.commentsEnabled,
                duration = video.duration,
                isFree = video.isFree,
                slug = video.slug,
                productIds = video.productIds,
                canonicalCollectionId = video.canonicalCollectionId ?: 0L,
                metadata = video.metadata)
        // Saving here means callers receive a video that is already in storage.
        offlineContentApi.save(offlineVideo)
        return offlineVideo
    }

}
