/*
 * Inflates a subclass-supplied layout during construction, then shows the offline download state
 * of one video id through abstract callbacks. startTracking stores the id and opens two background
 * subscriptions to the offline content API whose results come back on the main thread. They set
 * currentStatus and either report that nothing is stored or pass each stored entry to
 * onDownloadStateChanged, which picks one of five state hooks by status. Both subscriptions live
 * in one CompositeDisposable that is cleared on detach, on reset and before each new
 * startTracking, while the kept videoId lets a later attach resume tracking.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

abstract class DownloadTrackerView : FrameLayout {

    /**
     * Holds the subscriptions of the current startTracking call; clear() disposes them but leaves
     * the container usable, so tracking can start again after a detach.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Kept after stopTracking and reset, so a view that is detached and attached again resumes the
     * same video.
     */
    protected var videoId: Long? = null
    var currentStatus: DownloadStatus = DownloadStatus.NONE

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    /**
     * Called when the view is attached to a window.
     *
     * We also start tracking the download progress of the current video here, if one is set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Only resumes when startTracking has run before; a view that was never given an id shows
        // nothing until it is.
        videoId?.let {
            startTracking(it)
        }
    }

    /**
     * Called when the view is detached from a window.
     * We also stops the download progress tracking.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        stopTracking()
    }

    private fun createView() {
        // Runs inside the base constructor, so onViewCreated is called before any subclass
        // constructor body.
        inflate(context, getLayoutResId(), this)
        onViewCreated(this)
    }

    /**
     * Clears the status and subscriptions but not videoId, so the next onAttachedToWindow tracks
     * the same video again.
     */
    open fun reset() {
        currentStatus = DownloadStatus.NONE

        stopTracking()
    }

    /**
     * The id is stored first so reattachment resumes it, and the old streams are cleared before
     * subscribing so only one video is tracked.
     */
    fun startTracking(videoId: Long) {
        this.videoId = videoId

        stopTracking()

        if (VHXApplication.preferences.isLoggedIn) {
            // has() yields a boolean and the filter passes only false, so onSuccess fires only
            // when no offline copy exists; errors from this check are ignored.
            VimeoOTTApiClient.offlineContentApi.has(videoId)
                    .filter { !it }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {},
                            onSuccess = {
                                currentStatus = DownloadStatus.NONE

                                onDownloadNotFound(videoId)
                            }
                    )
                    .addTo(compositeDisposable)

            // Delivers each update of the stored entry; an error is handled the same as a missing
            // download.
            VimeoOTTApiClient.offlineContentApi.getAsFlowable(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                currentStatus = DownloadStatus.NONE

                                onDownloadNotFound(videoId)
                            },
                            onNext = {
                                currentStatus = it.status
                                onDownloadStateChanged(it)
                            }
                    )
                    .addTo(compositeDisposable)
        } else {
            // Without a login, no request is made and the view goes straight to the not-found
            // state.
            onDownloadNotFound(videoId)
        }
    }

    private fun stopTracking() {
        compositeDisposable.clear()
    }

    private fun onDownloadStateChanged(offlineVideo: OfflineVideo) {
        // currentStatus is already updated by the caller, but updates that arrive while detached
        // do not touch the views.
        if (!ViewCompat.isAttachedToWindow(this)) {
            return
        }

        // STARTING and QUEUED share the queued hook; STOPPED, PAUSED, NONE and FAILED share the
        // stopped hook.
        when (offlineVideo.status) {
            DownloadStatus.STARTING,
            DownloadStatus.QUEUED -> {
                onQueuedState(offlineVideo)
            }

            DownloadStatus.IN_PROGRESS -> {
                onDownloadingState(offlineVideo)
            }

            DownloadStatus.WAITING_CONNECTION -> {
                onWaitingConnectionState(offlineVideo)
            }

            DownloadStatus.COMPLETED -> {
                onCompletedState(offlineVideo)
            }

            DownloadStatus.STOPPED,
            DownloadStatus.PAUSED,
            DownloadStatus.NONE,
            DownloadStatus.FAILED -> {
                onStoppedState(offlineVideo)
            }
        }
    }

    abstract fun getLayoutResId(): Int

    /**
     * Receives this view as the root of the inflated layout.
     */
    abstract fun onViewCreated(view: View)

    abstract fun onQueuedState(offlineVideo: OfflineVideo)

    abstract fun onDownloadingState(offlineVideo: OfflineVideo)

    abstract fun onWaitingConnectionState(offlineVideo: OfflineVideo)

    abstract fun onStoppedState(offlineVideo: OfflineVideo)

    abstract fun onCompletedState(offlineVideo: OfflineVideo)

    /**
     * Called on the main thread when no offline copy exists, when the stream fails, or when the
     * user is not logged in.
     */
    abstract fun onDownloadNotFound(videoId: Long)
}
