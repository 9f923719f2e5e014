/*
 * Shows the offline library in a list. When started with a video id extra, it also loads that
 * video from the site API and binds its title and sync button. The library reloads on resume and
 * whenever the badge flag changes. Requests run on IO threads and deliver on the main thread, and
 * all of them are held in one CompositeDisposable that onDestroy clears. Tapping a library item
 * starts a new instance of the same activity class with that id.
 */
package tv.vhx.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.DownloadController
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.offline.OfflineVideoAdapter
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.ui.VideoSyncButton

/**
 * The offline library and, when opened for a video ("LaunchVideoExtra"), that video with its sync button.
 */
open class HomeActivity : AppCompatActivity(), OfflineVideoAdapter.ActionListener {

    /**
     * Cleared in onDestroy so that pending loads and downloads do not reach a destroyed activity.
     */
    private val disposables = CompositeDisposable()
    private val adapter = OfflineVideoAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<RecyclerView>(R.id.home_library).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // LiveData delivers the current value once the activity is started, so this also loads the
        // library at that point.
        NotificationBadgeManager.showBadgeForLibrary.observe(this) { show ->
            findViewById<View>(R.id.home_library_badge).visibility = if (show) View.VISIBLE else View.GONE
            loadLibrary()
        }
        // -1 stands for no video passed, so a real id of -1 is ignored.
        intent.getLongExtra(EXTRA_VIDEO_ID, -1).takeIf { it != -1L }?.let { showVideo(it) }
    }

    override fun onResume() {
        super.onResume()
        // Download manager toasts are allowed only while this screen is resumed; onPause turns
        // them off again.
        DLManager.isToastAllowed = true
        DLManager.onResume()
        loadLibrary()
    }

    override fun onPause() {
        DLManager.isToastAllowed = false
        super.onPause()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun loadLibrary() {
        VimeoOTTApiClient.offlineContentApi.getAllVideos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { debugLog("Library not loaded", it) }, onSuccess = { adapter.setVideos(it) })
            .addTo(disposables)
    }

    private fun showVideo(videoId: Long) {
        // Takes only the first video emitted, and fails if the stream ends without one.
        BrandInteractor.siteApiClient.video(videoId).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { debugLog("Video $videoId not loaded", it) }, onSuccess = { bindVideo(it) })
            .addTo(disposables)
    }

    private fun bindVideo(video: Video) {
        findViewById<TextView>(R.id.home_video_title).text = video.title
        findViewById<VideoSyncButton>(R.id.home_sync_button).apply {
            visibility = View.VISIBLE
            startTracking(video.id)
            setOnClickListener {
                // Each tap sends a new download request for this video; its subscription lasts
                // until onDestroy.
                DownloadController(this@HomeActivity).download(video, null)
                    .subscribeBy(onError = { debugLog("Download action failed", it) })
                    .addTo(disposables)
            }
        }
    }

    override fun onItemSelected(view: View, position: Int, videoId: Long) {
        // javaClass makes a subclass such as HomeTabletActivity reopen itself rather than the base
        // class.
        startActivity(Intent(this, javaClass).putExtra(EXTRA_VIDEO_ID, videoId))
    }

    /**
     * Removes the row from the list only; the stored video is not touched here.
     */
    override fun deleteItem(position: Int, videoId: Long) = adapter.removeVideo(position)

    companion object {
        const val EXTRA_VIDEO_ID = "LaunchVideoExtra"
    }
}
