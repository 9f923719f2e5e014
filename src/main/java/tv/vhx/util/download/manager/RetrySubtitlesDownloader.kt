/*
 * Turns each text track into the Single returned by the held manager's downloadTextTrack, one
 * track per call.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single

import tv.vhx.api.models.video.ApiTextTrack

internal class RetrySubtitlesDownloader(private val manager: DLManager) : (ApiTextTrack) -> Single<Unit> {

    override fun invoke(textTrack: ApiTextTrack): Single<Unit> = manager.downloadTextTrack(textTrack)
}
