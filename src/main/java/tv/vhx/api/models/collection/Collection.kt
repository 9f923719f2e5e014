/*
 * Gson model of a collection as an Item; itemsCount is what the video count label shows.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item

data class Collection(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String,
    @SerializedName("items_count") val itemsCount: Int = 0
) : Item
