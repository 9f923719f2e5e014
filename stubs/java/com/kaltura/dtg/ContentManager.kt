// Stand-in for the DownloadToGo library: a small single-file downloader with the API the app uses.
package com.kaltura.dtg

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

enum class DownloadState { NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED }

object Utils {
    class LowDiskSpaceException : Exception("Not enough free disk space for the download")
}

interface DownloadStateListener {
    fun onDownloadStart(item: DownloadItem)
    fun onProgressChange(item: DownloadItem, downloadedBytes: Long)
    fun onDownloadPause(item: DownloadItem)
    fun onDownloadComplete(item: DownloadItem)
    fun onDownloadFailure(item: DownloadItem, error: Exception)
    fun onDownloadMetadata(item: DownloadItem, error: Exception?)
    fun onTracksAvailable(item: DownloadItem, tracks: List<DownloadItem.Track>): DownloadItem.Track?
}

class ContentManager private constructor(private val appContext: Context) {

    class Settings {
        var maxConcurrentDownloads: Int = 1
    }

    companion object {
        private var instance: ContentManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ContentManager {
            val app = context.applicationContext ?: context
            instance?.let { if (it.appContext === app) return it else it.shutdown() }
            return ContentManager(app).also { instance = it }
        }
    }

    @Volatile var isStarted: Boolean = false
        private set
    val settings = Settings()

    internal val listeners = CopyOnWriteArrayList<DownloadStateListener>()
    /**
     * Every download and metadata load runs in turn on this single thread, so
     * settings.maxConcurrentDownloads has no effect here, unlike the library, which lets up to
     * that many downloads run at once.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    internal val client = OkHttpClient()
    internal val filesDir: File get() = appContext.filesDir
    internal lateinit var db: DtgDatabase
    @Volatile internal var closed = false
    private val items = LinkedHashMap<String, DownloadItem>()

    fun addDownloadStateListener(listener: DownloadStateListener) {
        listeners.add(listener)
    }

    fun start(onStarted: () -> Unit) {
        synchronized(this) {
            if (!isStarted) {
                db = DtgDatabase(appContext, File(filesDir, "dtg/dtg.db"))
                for (item in db.loadItems(this)) {
                    if (item.state == DownloadState.IN_PROGRESS) {
                        item.state = DownloadState.PAUSED
                        db.saveItem(item)
                    }
                    items[item.itemId] = item
                }
                isStarted = true
            }
        }
        // onStarted runs on the caller's thread before start returns; the library instead starts
        // its download service and calls back once that service is ready.
        onStarted()
    }

    fun createItem(itemId: String, contentURL: String): DownloadItem {
        val item = DownloadItem(this, itemId, contentURL)
        synchronized(this) { items[itemId] = item }
        db.saveItem(item)
        return item
    }

    fun findItem(itemId: String): DownloadItem? = synchronized(this) { items[itemId] }

    fun removeItem(itemId: String) {
        val item = synchronized(this) { items.remove(itemId) } ?: return
        val running = item.markRemoved()
        db.deleteItem(itemId)
        if (!running) itemDir(itemId).deleteRecursively()
    }

    fun getDownloads(vararg states: DownloadState): List<DownloadItem> =
        synchronized(this) { items.values.filter { it.state in states } }

    fun getPlaybackURL(itemId: String): String? {
        val item = findItem(itemId)?.takeIf { it.state == DownloadState.COMPLETED } ?: return null
        return "file://" + item.targetFile().absolutePath
    }

    internal fun itemDir(itemId: String) = File(filesDir, "dtg/items/$itemId")

    internal fun fileName(url: String?): String =
        url?.let { HttpUrl.parse(it) }?.pathSegments()?.lastOrNull()?.takeIf { it.isNotEmpty() } ?: "content"

    internal fun notifyListeners(item: DownloadItem, call: (DownloadStateListener) -> Unit) {
        if (closed || item.removed) return
        listeners.forEach(call)
    }

    private fun shutdown() {
        closed = true
        synchronized(this) { items.values.forEach { it.cancelCall() } }
        if (isStarted) worker.execute { db.close() }
        worker.shutdown()
    }
}
