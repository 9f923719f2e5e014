/*
 * Returns the given list of text tracks unchanged, typed as an Iterable.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.ApiTextTrack

internal object RetrySubtitlesMapper : (List<ApiTextTrack>) -> Iterable<ApiTextTrack> {

    override fun invoke(list: List<ApiTextTrack>): Iterable<ApiTextTrack> = list
}
