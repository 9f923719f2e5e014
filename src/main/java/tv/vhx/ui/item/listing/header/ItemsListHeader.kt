/*
 * Models the header shown above an items list as a closed set of variants, each fixing its title
 * when it is built: a fixed up-next header, plain and sortable headers titled from an item, and a
 * selection header titled from a collection.
 */
package tv.vhx.ui.item.listing.header

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.ui.dialog.SortItemsDialogFactory.Ordering
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount

sealed class ItemsListHeader private constructor(val title: String) {

    object UpNextHeader : ItemsListHeader(VHXApplication.getString(R.string.item_details_tabs_up_next_text))

    class SimpleListHeader(item: Item) : ItemsListHeader(getTitleFor(item))

    /**
     * options defaults to three orderings, so ScheduledDate is offered only when a caller passes
     * it.
     */
    class SortListHeader(
        val item: Item,
        val options: List<Ordering> = listOf(Ordering.Default, Ordering.ReleaseDate, Ordering.Alphabetical)
    ) : ItemsListHeader(title = getTitleFor(item))

    class SelectionListHeader(
        val itemContext: ItemContext<Collection>,
        val selectionEnabled: Boolean
    ) : ItemsListHeader(title = itemContext.item.title)

    companion object {

        /**
         * Videos get a tab label: past events when isLiveEventLatest holds and up next otherwise.
         * Any other item is titled with its formatted count.
         */
        private fun getTitleFor(item: Item): String {
            return if (item is OttVideo) {
                if (item.isLiveEventLatest) {
                    VHXApplication.getString(R.string.item_details_tabs_past_events_text)
                } else {
                    VHXApplication.getString(R.string.item_details_tabs_up_next_text)
                }
            } else {
                item.getFormattedCount()
            }
        }
    }
}
