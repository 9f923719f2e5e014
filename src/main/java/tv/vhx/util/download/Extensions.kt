package tv.vhx.util.download

import android.app.PendingIntent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded

val Item.asyncDownloadStatus: Single<DownloadStatus>
    get() {

        // Only Video items have an offline record. Every other item reports NONE.
        return if (this is Video) {

            VimeoOTTApiClient.offlineContentApi
                    .get(this.id)
                    .subscribeOn(Schedulers.io())
                    .map { offlineVideo -> offlineVideo.status }
                    .onErrorReturn { DownloadStatus.NONE }

        } else {

            Single.just(DownloadStatus.NONE)
        }
    }

/**
 * If parent's background is white then progress bar's progress is tinted gray
 * to keep it visible.
 */
fun ProgressBar.enforceProgressIsVisible(parentBackgroundColor: Int = Branded.getProgressBarColor()) {

    (progressDrawable as? LayerDrawable)
            ?.getDrawable(PROGRESS_INDEX)?.let { progressDrawable ->
                when (parentBackgroundColor) {
                    // Only exact white matches. Any other colour leaves the current filter in
                    // place, including a gray one set earlier.
                    Color.WHITE -> {
                        progressDrawable.colorFilter = PorterDuffColorFilter(
                                Color.GRAY,
                                PorterDuff.Mode.SRC_IN
                        )
                    }
                }
    }
}

const val PROGRESS_INDEX = 1

/**
 * Heuristically checks whether the exception relates to subtitles, by looking for
 * "vtt" or "srt" in its message, its cause's message or the failing request's URI.
 */
val Exception.isSubtitlesRelated: Boolean
    get() {

        // Plain case-sensitive substring match, so "VTT" is missed while any text containing "srt"
        // matches.
        fun String?.mentionsSubtitle() = this != null &&
                (contains("vtt") || contains("srt"))

        return message.mentionsSubtitle() ||
                cause?.message.mentionsSubtitle() ||
                ((cause as? HttpDataSource.InvalidResponseCodeException)?.dataSpec?.uri?.toString()).mentionsSubtitle()
    }

fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, block: (T) -> Unit) {

    /**
     * Anonymous object so that the observer can remove itself after the first non-null value.
     */
    observe(lifecycleOwner, object : Observer<T> {

        override fun onChanged(it: T) {

            // Null values are skipped and the observer stays registered. If the owner is destroyed
            // first, LiveData drops the observer and block never runs.
            if (it != null) {

                block(it)
                removeObserver(this)
            }
        }
    })
}

/**
 * Adds the [PendingIntent.FLAG_IMMUTABLE] flag on Android M and above,
 * where the flag is available.
 */
fun orImmutableFlag(flags: Int) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    flags or PendingIntent.FLAG_IMMUTABLE else flags
