package tv.vhx.extension

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.kaltura.dtg.DownloadItem
import kotlin.math.abs

/**
 * Logs with the receiver's name as tag: a string receiver is the tag itself.
 */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    val tag = this as? String ?: this::class.java.simpleName
    Log.d(tag, message, throwable)
}

fun DownloadItem.getTotalSize(): Long = estimatedSizeBytes

fun DownloadItem.downloadPercent(): Int {
    val total = getTotalSize()
    return if (total > 0) (100 * downloadedSizeBytes / total).toInt() else 0
}

/**
 * The track that best fits the wanted minimum bitrate scores highest: the lowest bitrate that reaches
 * it, else the highest one below it.
 */
fun DownloadItem.Track.score(minBitrate: Long): Long =
    if (bitrate >= minBitrate) Long.MAX_VALUE - abs(bitrate - minBitrate) else bitrate

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}
