/*
 * Fetches images over HTTP with one lazily created OkHttp client and shows them in image views.
 */
package tv.vhx.util.imaging

import android.graphics.BitmapFactory
import android.widget.ImageView
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.extension.debugLog

object ImageHelper {

    private val client by lazy { OkHttpClient() }

    /**
     * Loads the image at url into the view off the main thread; a blank url clears the view.
     */
    fun load(imageView: ImageView, url: String) {
        // Cleared first so that a view shows nothing while loading, or for a blank url.
        imageView.setImageDrawable(null)
        if (url.isBlank()) return
        Maybe.fromCallable {
            // A missing body or undecodable data gives null, which ends the Maybe without a value,
            // so the view stays blank.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ imageView.setImageBitmap(it) }, { debugLog("Image not loaded: $url", it) })
    }
}
