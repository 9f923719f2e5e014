package tv.vhx.api.models.video

import android.content.Context
import com.vimeo.player.core.MediaDrmCallback
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.util.download.manager.offlineContentApi

val OttVideo.isLiveEventLatest: Boolean
    get() = isLiveVideo && liveEventId != null

/**
 * Download progress in percent of the bytes received.
 */
fun OfflineVideo.getProgress(): Int = if (totalBytes > 0) (100 * currentBytes / totalBytes).toInt() else 0

val OfflineVideo.mediaDrmCallback: MediaDrmCallback?
    get() = licenseUrl?.takeIf { hasDrm }?.let { MediaDrmCallback(it) }

/**
 * A video without DRM comes back unchanged; with DRM a new offline license is fetched and stored.
 */
fun OfflineVideo.updateLicense(context: Context): Single<OfflineVideo> {
    val callback = mediaDrmCallback ?: return Single.just(this)
    return Single.fromCallable {
        val (licenseId, expirationDate) = callback.downloadLicense(context)
        copy(offlineLicenseId = licenseId, drmExpirationDate = expirationDate).also { offlineContentApi.save(it) }
    }
}
