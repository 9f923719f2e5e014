/*
 * Returns the given list of offline videos unchanged, typed as an Iterable.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object LicensesMapper : (List<OfflineVideo>) -> Iterable<OfflineVideo> {

    override fun invoke(list: List<OfflineVideo>): Iterable<OfflineVideo> = list
}
