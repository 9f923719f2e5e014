// Stand-in for the video player SDK's OTT models: plain data, no player.
package com.vimeo.player.ott.models.video

import com.vimeo.player.core.MediaDrmCallback
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.Stream
import com.vimeo.player.core.StreamProvider
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.Metadata
import java.util.Date

interface OttVideo : Item {
    override val title: String?
    val description: String?
    val shortDescription: String?
    val pageUrl: String?
    val thumbnails: Thumbnails?
    val commentsEnabled: Boolean
    val duration: Duration
    val isFree: Boolean
    val slug: String?
    val productIds: List<Long>?
    val canonicalCollectionId: Long?
    val metadata: Metadata?
    val advertising: Advertising?
    val customAdsUrl: String?
    val isLiveVideo: Boolean
    val liveEventId: Long?
    val liveStatus: LiveStatus?
    val scheduledAt: Date?
    val trailer: Boolean
    val createdAt: Date
    val updatedAt: Date
    val siteId: Long?
    val contentType: ContentType
        get() = if (isLiveVideo) ContentType.LIVE else ContentType.VIDEO
    val playbackInfoBuilder: PlaybackInfo.Builder
}

interface Thumbnails

class Advertising

enum class ContentType { VIDEO, LIVE }

enum class LiveStatus { SCHEDULED, STARTED, ENDED }

data class Duration(val seconds: Long) {
    companion object {
        @JvmField
        val UNKNOWN = Duration(0)
    }
}

class OttStream(url: String?, val mediaDrmCallback: MediaDrmCallback? = null) : Stream(url)

class OttStreamProvider(val videoId: Long) : StreamProvider
