/*
 * Formats an item's video count with the plural resource; any item that is not a Collection counts
 * as 0.
 */
package tv.vhx.ui.label

import com.vimeo.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection

fun Item.getFormattedCount(): String {
    val count = (this as? Collection)?.itemsCount ?: 0
    return VHXApplication.context.resources.getQuantityString(R.plurals.item_details_videos_count, count, count)
}
