/*
 * Maps each video to the Single returned by its updateLicense extension, called with the
 * application context, so it fits a flatMap step.
 */
package tv.vhx.util.download.manager

import io.reactivex.SingleSource
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal object LicenseUpdateMapper : Function1<OfflineVideo, SingleSource<out OfflineVideo>> {

    override fun invoke(video: OfflineVideo): SingleSource<out OfflineVideo> {
        return video.updateLicense(VHXApplication.context)
    }
}
