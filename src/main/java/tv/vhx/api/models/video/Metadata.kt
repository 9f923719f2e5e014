/*
 * Gson model of a video's canonical collection, made of its id and title.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

class Metadata {

    data class CanonicalCollection(
        @SerializedName("id") val id: Long = 0,
        @SerializedName("title") val title: String? = null
    )
}
