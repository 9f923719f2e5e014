/*
 * Maps each text track to the Single from DLManager.downloadTextTrack, so each track yields its
 * own download stream.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import tv.vhx.api.models.video.ApiTextTrack

internal class SubtitleDownloader : Function1<ApiTextTrack, Single<Unit>> {

    override fun invoke(track: ApiTextTrack): Single<Unit> {
        return DLManager.downloadTextTrack(track)
    }
}
