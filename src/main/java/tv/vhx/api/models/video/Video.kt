/*
 * Describes one video as read from JSON by Gson and exposes it to the player through OttVideo and
 * MetadataHolder. Each annotated field is filled from the snake_case key named beside it, and the
 * initializers supply the value when no JSON value replaces them. The derived properties read
 * those fields to produce ad, thumbnail and live settings for the playback builder. Equality and
 * hashing use the id alone, so two instances with the same id act as one entry in sets and map
 * keys.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.ott.models.video.Advertising
import com.vimeo.player.ott.models.video.ContentType
import com.vimeo.player.ott.models.video.Duration
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideo
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder

class Video: OttVideo, MetadataHolder {

    @SerializedName("advertising")
    override var advertising: Advertising? = null

    @SerializedName("canonical_collection_id")
    override var canonicalCollectionId: Long? = null

    @SerializedName("comments_enabled")
    override var commentsEnabled: Boolean = false

    @SerializedName("description")
    override var description: String? = null

    @SerializedName("id")
    override var id: Long = 0

    @SerializedName("is_free")
    override var isFree: Boolean = false

    @SerializedName("live_video")
    override var isLiveVideo: Boolean = false

    @SerializedName("live_event_id")
    override var liveEventId: Long? = null

    @SerializedName("live_status")
    override var liveStatus: LiveStatus? = null

    @SerializedName("metadata")
    override var metadata: com.vimeo.player.ott.models.video.metadata.Metadata? = null

    @SerializedName("page_url")
    override var pageUrl: String? = null

    @SerializedName("product_ids")
    override var productIds: MutableList<Long>? = null

    @SerializedName("scheduled_at")
    override var scheduledAt: Date? = null

    @SerializedName("short_description")
    override var shortDescription: String? = null

    @SerializedName("site_id")
    override var siteId: Long? = null

    @SerializedName("slug")
    override var slug: String? = null

    @SerializedName("thumbnails")
    override var thumbnails: ThumbnailsImp? = null

    @SerializedName("title")
    override var title: String? = null

    @SerializedName("trailer")
    override var trailer: Boolean = false

    /**
     * The initializer gives the time the object was built, so this is never null even without a
     * JSON value.
     */
    @SerializedName("created_at")
    override var createdAt: Date = Date()

    @SerializedName("updated_at")
    override var updatedAt: Date = Date()

    /**
     * Starts as Duration.UNKNOWN rather than null, so the playback builder always receives a
     * duration.
     */
    @SerializedName("duration")
    override var duration: Duration = Duration.UNKNOWN

    override val contentType: ContentType
        get() = super.contentType

    /**
     * Null whenever metadata or its customAdLink is missing, and that null decides which ad source
     * playback uses.
     */
    override val customAdsUrl: String?
        get() = metadata?.customAdLink

    /**
     * Each read builds a fresh builder from the current fields. When customAdsUrl is null, the
     * builder is told to use the stream provider's ads URL instead, and the thumbnail is the 16:9
     * medium image, or null if any step is missing.
     */
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() =
            PlaybackInfo.Builder(OttStreamProvider(id))
                    .setVideoId(id)
                    .setVideoTitle(title)
                    .setVideoDescription(description)
                    .setVideoThumbnail(thumbnails?.aspectRatio16by9?.medium)
                    .setVideoDuration(duration)
                    .setAdsUrl(customAdsUrl)
                    .useAdsUrlFromStreamProvider(customAdsUrl == null)
                    .setIsLive(isLiveOrPending())

    /**
     * A live video whose status is ENDED gives false. A live video with a null status gives true,
     * because null is not ENDED. A non-live video always gives false.
     */
    private fun isLiveOrPending(): Boolean = isLiveVideo && liveStatus != LiveStatus.ENDED

    /**
     * Returns an empty string instead of null when metadata or its parent name is absent.
     */
    val parentName: String
        get() = metadata?.parentName ?: ""

    /**
     * Two videos are equal when their ids match, even if one holds older fields; the hash uses the
     * id alone to match.
     */
    override fun equals(other: Any?): Boolean {
        return other is Video && this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * True as soon as a canonical collection id is present. Otherwise it defers to the
     * MetadataHolder default.
     */
    override val hasInteractiveMetadata: Boolean
        get() = canonicalCollectionId != null || super<MetadataHolder>.hasInteractiveMetadata

    /**
     * For example, id 42 with title "Intro" prints "42 Intro", and a missing title prints "42
     * null".
     */
    override fun toString(): String = "$id $title"


    var canonicalCollection: Metadata.CanonicalCollection? = null
}
