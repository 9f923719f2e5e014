/*
 * For each stream, records its DRM license URL against the video when one is present. It then
 * returns the final URL that DLManager resolves for that stream.
 */
package tv.vhx.util.download.manager

import com.vimeo.player.ott.models.video.OttStream

import io.reactivex.SingleSource

import tv.vhx.api.models.video.OfflineVideo

internal class DownloadUrlResolver(private val offlineVideo: OfflineVideo) : (OttStream) -> SingleSource<out String> {

    override fun invoke(stream: OttStream): SingleSource<out String> = with(stream) {
        mediaDrmCallback?.licenseUrl?.let { offlineContentApi.updateLicense(offlineVideo.id, it) }
        DLManager.getFinalUrl(stream)
    }
}
