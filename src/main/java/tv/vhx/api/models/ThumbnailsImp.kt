/*
 * Gson model of a video's thumbnails; only the medium 16:9 URL is kept, and each part may be null.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.video.Thumbnails

data class ThumbnailsImp(
    @SerializedName("aspect_ratio_16_9") val aspectRatio16by9: Thumbnail? = null
) : Thumbnails {

    data class Thumbnail(@SerializedName("medium") val medium: String? = null)
}
