// Stand-in for the video player SDK's video metadata: plain data.
package com.vimeo.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("custom_ad_link") val customAdLink: String? = null,
    @SerializedName("parent_name") val parentName: String? = null
)
