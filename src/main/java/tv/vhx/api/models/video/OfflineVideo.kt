package tv.vhx.api.models.video

import com.vimeo.player.core.ImmutableStreamProvider
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.Stream
import com.vimeo.player.ott.models.video.Duration
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.Advertising
import com.vimeo.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.util.Branded

/**
 * A record of a downloaded video that can be played through the player as an OttVideo. Constructor
 * fields hold download progress, DRM licence data and the catalogue fields. Kotlin's generated
 * equals and hashCode would compare the ByteArray licence id by reference, so both are written out
 * below to compare its contents instead.
 */
data class OfflineVideo(
    override val id: Long = 0,
    val parentName: String? = null,
    val licenseUrl: String? = null,
    val offlineLicenseId: ByteArray? = null,
    val drmExpirationDate: Long = 0,
    val path: String? = null,
    val downloadId: Long = -1,
    val downloadOrder: Int = 0,
    val totalBytes: Long = 0,
    val currentBytes: Long = 0,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    override val description: String?,
    override val shortDescription: String?,
    override val pageUrl: String?,
    override val thumbnails: ThumbnailsImp?,
    override val title: String,
    override val commentsEnabled: Boolean,
    override val duration: Duration,
    override val isFree: Boolean,
    override val slug: String?,
    override val productIds: List<Long>? = listOf(),
    override val canonicalCollectionId: Long,
    override val metadata: Metadata? = null
): OttVideo {
    /**
     * The advertising, live, schedule and trailer members are fixed in the body rather than taken
     * by the constructor. Neither the constructor nor copy() can change them, so every instance
     * reports no ads, not live, and not a trailer.
     */
    override val advertising: Advertising? = null
    override val customAdsUrl: String? = null
    override val isLiveVideo = false
    override val liveEventId: Long? = null
    override val liveStatus: LiveStatus? = null
    override val scheduledAt: Date? = null
    override val trailer = false
    /**
     * createdAt and updatedAt take the construction time and are left out of equals and hashCode.
     * Two instances built at different moments from the same data still compare equal.
     */
    override val createdAt: Date = Date()
    override val updatedAt: Date = Date()
    /**
     * Read from Branded.siteId when the instance is created, then compared in equals and hashed in
     * hashCode.
     */
    override val siteId = Branded.siteId

    /**
     * Check if video download has completed.
     *
     * @return completed
     */
    val isCompleted: Boolean get() {
        return status == DownloadStatus.COMPLETED
    }

    /**
     * True only when licenseUrl has some non-whitespace text; null, empty and all-blank URLs all
     * count as no DRM.
     */
    val hasDrm: Boolean
        get() = !licenseUrl.isNullOrBlank()

    /**
     * As a getter it builds a fresh builder on every access from the current path, metadata
     * helpers and offlineLicenseId. Callers get a new, independent builder each time.
     */
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(ImmutableStreamProvider(Stream(path)))
            .setVideoId(id)
            .setVideoTitle(title)
            .setVideoDescription(getDescriptionPlainText())
            .setVideoDuration(duration)
            .setVideoThumbnail(getListThumbnailOrBlank())
            .setMediaDrmCallback(mediaDrmCallback)
            .setOfflineLicenseId(offlineLicenseId)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OfflineVideo) return false

        if (id != other.id) return false
        if (parentName != other.parentName) return false
        if (licenseUrl != other.licenseUrl) return false
        // A null-safe content check: both null are equal, exactly one null is unequal, and
        // otherwise the arrays must match element by element.
        if (offlineLicenseId != null) {
            if (other.offlineLicenseId == null) return false
            if (!offlineLicenseId.contentEquals(other.offlineLicenseId)) return false
        } else if (other.offlineLicenseId != null) {
            return false
        }
        if (drmExpirationDate != other.drmExpirationDate) return false
        if (path != other.path) return false
        if (downloadId != other.downloadId) return false
        if (downloadOrder != other.downloadOrder) return false
        if (totalBytes != other.totalBytes) return false
        if (currentBytes != other.currentBytes) return false
        if (status != other.status) return false
        if (canonicalCollectionId != other.canonicalCollectionId) return false
        if (description != other.description) return false
        if (pageUrl != other.pageUrl) return false
        if (thumbnails != other.thumbnails) return false
        if (title != other.title) return false
        if (advertising != other.advertising) return false
        if (commentsEnabled != other.commentsEnabled) return false
        if (customAdsUrl != other.customAdsUrl) return false
        // Duration is compared only by its seconds, so two Duration values that differ in anything
        // else but share seconds still count as equal. hashCode uses the same value to stay
        // consistent.
        if (duration.seconds != other.duration.seconds) return false
        if (isFree != other.isFree) return false
        if (metadata != other.metadata) return false
        if (productIds != other.productIds) return false
        if (shortDescription != other.shortDescription) return false
        if (siteId != other.siteId) return false
        if (slug != other.slug) return false
        // These body-fixed members carry the same constant on every instance, so these checks
        // never fail between two OfflineVideo objects.
        if (liveStatus != other.liveStatus) return false
        if (isLiveVideo != other.isLiveVideo) return false
        if (liveEventId != other.liveEventId) return false
        if (scheduledAt != other.scheduledAt) return false
        if (trailer != other.trailer) return false

        return true
    }

    /**
     * Folds the same fields that equals compares, multiplying by 31 at each step, with a null
     * contributing 0. For example, id 1 gives 1, then a null parentName gives 31*1+0 = 31.
     * contentHashCode makes equal licence bytes hash equally, which matches the contentEquals
     * check.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (parentName?.hashCode() ?: 0)
        result = 31 * result + (licenseUrl?.hashCode() ?: 0)
        result = 31 * result + (offlineLicenseId?.contentHashCode() ?: 0)
        result = 31 * result + drmExpirationDate.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + downloadId.hashCode()
        // downloadOrder is already an Int, so its value is used directly as its hash.
        result = 31 * result + downloadOrder
        result = 31 * result + totalBytes.hashCode()
        result = 31 * result + currentBytes.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + canonicalCollectionId.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (pageUrl?.hashCode() ?: 0)
        result = 31 * result + (thumbnails?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + (advertising?.hashCode() ?: 0)
        result = 31 * result + commentsEnabled.hashCode()
        result = 31 * result + (customAdsUrl?.hashCode() ?: 0)
        // Hashes only the seconds, matching the seconds-only comparison in equals.
        result = 31 * result + duration.seconds.hashCode()
        result = 31 * result + isFree.hashCode()
        result = 31 * result + (metadata?.hashCode() ?: 0)
        result = 31 * result + (productIds?.hashCode() ?: 0)
        result = 31 * result + (shortDescription?.hashCode() ?: 0)
        result = 31 * result + siteId.hashCode()
        result = 31 * result + (slug?.hashCode() ?: 0)
        result = 31 * result + (liveStatus?.hashCode() ?: 0)
        result = 31 * result + isLiveVideo.hashCode()
        result = 31 * result + (scheduledAt?.hashCode() ?: 0)
        result = 31 * result + (liveEventId?.hashCode() ?: 0)
        result = 31 * result + trailer.hashCode()
        return result
    }

    /**
     * Prints constructor fields only, leaving out the body-fixed members and dates. The licence id
     * is rendered through contentToString, for example [1, 2], rather than as an array reference.
     */
    override fun toString() = "OfflineVideo(" +
            "id=$id, " +
            "parentName=$parentName, " +
            "licenseUrl=$licenseUrl, " +
            "offlineLicenseId=${offlineLicenseId?.contentToString()}, " +
            "drmExpirationDate=$drmExpirationDate, " +
            "path=$path, " +
            "downloadId=$downloadId, " +
            "downloadOrder=$downloadOrder, " +
            "totalBytes=$totalBytes, " +
            "currentBytes=$currentBytes, " +
            "status=$status, " +
            "description=$description, " +
            "shortDescription=$shortDescription, " +
            "pageUrl=$pageUrl, " +
            "thumbnails=$thumbnails, " +
            "title=$title, " +
            "commentsEnabled=$commentsEnabled, " +
            "duration=$duration, " +
            "isFree=$isFree, " +
            "slug=$slug, " +
            "productIds=$productIds, " +
            "canonicalCollectionId=$canonicalCollectionId, " +
            "metadata=$metadata" +
            ")"
}
