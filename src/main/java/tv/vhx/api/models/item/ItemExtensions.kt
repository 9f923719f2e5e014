/*
 * Video text helpers: the description with its HTML stripped and trimmed, with null giving "", and
 * the medium 16:9 thumbnail URL, or "".
 */
package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.ThumbnailsImp

fun OttVideo.getDescriptionPlainText(): String =
    HtmlCompat.fromHtml(description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

fun OttVideo.getListThumbnailOrBlank(): String =
    (thumbnails as? ThumbnailsImp)?.aspectRatio16by9?.medium ?: ""
