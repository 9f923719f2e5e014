package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

/**
 * A video's subtitle file. downloadStatus: 0 queued, 1 downloading, 2 downloaded to localUrl.
 */
data class ApiTextTrack(
    @SerializedName("url") val remoteUrl: String,
    @SerializedName("format") val format: String? = null,
    @SerializedName("video_id") val videoId: Long = 0,
    var localUrl: String? = null,
    var downloadStatus: Int = 0
) {
    val isVtt: Boolean
        get() = format == "vtt"
}
