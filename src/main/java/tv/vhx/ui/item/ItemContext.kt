/*
 * Wraps a single Item and keeps its concrete type as T.
 */
package tv.vhx.ui.item

import com.vimeo.player.ott.models.Item

data class ItemContext<T : Item>(val item: T)
