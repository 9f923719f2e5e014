/*
 * Wraps the license refresh for a video, which uses the held Android context, as a function that
 * emits the updated video.
 */
package tv.vhx.util.download.manager

import android.content.Context

import io.reactivex.SingleSource

import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal class LicenseUpdater(
    private val context: Context
) : (OfflineVideo) -> SingleSource<out OfflineVideo> {

    override fun invoke(video: OfflineVideo): SingleSource<out OfflineVideo> = video.updateLicense(context)
}
