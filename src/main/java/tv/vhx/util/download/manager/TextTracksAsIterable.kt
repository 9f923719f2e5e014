/*
 * Returns the same list typed as Iterable, so a stream of track lists can be flattened into single
 * tracks.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.ApiTextTrack

internal object TextTracksAsIterable : Function1<List<ApiTextTrack>, Iterable<ApiTextTrack>> {

    override fun invoke(list: List<ApiTextTrack>): Iterable<ApiTextTrack> {
        return list
    }

}
