// Stand-in for the video player SDK's core types (streams, playback info, DRM callback): plain data, no player.
package com.vimeo.player.core

import android.content.Context
import com.vimeo.player.ott.models.video.Duration
import java.io.IOException

open class Stream(val url: String?)

interface StreamProvider

class ImmutableStreamProvider(val stream: Stream) : StreamProvider

/**
 * Carries the license URL of a DRM stream. The license server is not rebuilt: this stand-in always refuses.
 */
class MediaDrmCallback(val licenseUrl: String) {

    /** Returns the offline license id and its expiration date; here always refused. */
    fun downloadLicense(context: Context): Pair<ByteArray, Long> =
        throw IOException("License server refused the request for $licenseUrl")
}

class PlaybackInfo {

    /** Keeps what it is given, readable back. */
    class Builder(val streamProvider: StreamProvider) {
        var id: Long = 0; private set
        var title: String? = null; private set
        var description: String? = null; private set
        var duration: Duration? = null; private set
        var thumbnail: String? = null; private set
        var drmCallback: MediaDrmCallback? = null; private set
        var licenseId: ByteArray? = null; private set
        var adsUrl: String? = null; private set
        var adsUrlFromStreamProvider: Boolean = false; private set
        var isLive: Boolean = false; private set

        fun setVideoId(value: Long) = apply { id = value }
        fun setVideoTitle(value: String?) = apply { title = value }
        fun setVideoDescription(value: String?) = apply { description = value }
        fun setVideoDuration(value: Duration) = apply { duration = value }
        fun setVideoThumbnail(value: String?) = apply { thumbnail = value }
        fun setMediaDrmCallback(value: MediaDrmCallback?) = apply { drmCallback = value }
        fun setOfflineLicenseId(value: ByteArray?) = apply { licenseId = value }
        fun setAdsUrl(value: String?) = apply { adsUrl = value }
        fun useAdsUrlFromStreamProvider(value: Boolean) = apply { adsUrlFromStreamProvider = value }
        fun setIsLive(value: Boolean) = apply { isLive = value }
    }
}
