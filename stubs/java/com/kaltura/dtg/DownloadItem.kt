// Stand-in for the DownloadToGo library: one downloadable item, fetched as a single file.
package com.kaltura.dtg

import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DownloadItem internal constructor(
    private val manager: ContentManager,
    val itemId: String,
    val contentURL: String?,
) {
    data class Track(val bitrate: Long)

    @Volatile var state: DownloadState = DownloadState.NEW
        internal set
    @Volatile var downloadedSizeBytes: Long = 0
        internal set
    @Volatile var estimatedSizeBytes: Long = 0
        internal set

    @Volatile internal var selectedTrack: Track? = null
    @Volatile internal var removed = false
        private set
    private var run: Any? = null
    private var running = false
    private var pauseRequested = false
    @Volatile private var call: Call? = null

    /**
     * Metadata here is only a HEAD request whose Content-Length becomes estimatedSizeBytes, or 0
     * when the header is absent; the library instead fetches and parses the stream's manifest.
     */
    fun loadMetadata() {
        manager.worker.execute {
            if (removed || manager.closed) return@execute
            try {
                val request = Request.Builder().url(contentURL!!).head().build()
                newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $contentURL")
                    estimatedSizeBytes = response.header("Content-Length")?.toLongOrNull() ?: 0
                }
                synchronized(this) { if (state == DownloadState.NEW) state = DownloadState.INFO_LOADED }
                manager.db.saveItem(this)
                // One track with bitrate 0 is offered whatever the content, where the library
                // lists the tracks it found in the manifest.
                val tracks = listOf(Track(0))
                manager.notifyListeners(this) { selectedTrack = it.onTracksAvailable(this, tracks) ?: selectedTrack }
                manager.notifyListeners(this) { it.onDownloadMetadata(this, null) }
            } catch (e: Exception) {
                manager.notifyListeners(this) { it.onDownloadMetadata(this, e) }
            } finally {
                call = null
            }
        }
    }

    fun startDownload() {
        val token = Any()
        synchronized(this) {
            if (removed) return
            if (state == DownloadState.IN_PROGRESS) {
                pauseRequested = false
                return
            }
            if (state == DownloadState.COMPLETED) return
            state = DownloadState.IN_PROGRESS
            run = token
            pauseRequested = false
        }
        manager.db.saveItem(this)
        manager.worker.execute { download(token) }
    }

    fun pauseDownload() {
        synchronized(this) {
            if (state != DownloadState.IN_PROGRESS) return
            if (running) {
                pauseRequested = true
                return
            }
            run = null
            state = DownloadState.PAUSED
        }
        manager.db.saveItem(this)
        manager.notifyListeners(this) { it.onDownloadPause(this) }
    }

    internal fun targetFile() = File(manager.itemDir(itemId), manager.fileName(contentURL))

    internal fun markRemoved(): Boolean {
        val wasRunning = synchronized(this) {
            removed = true
            run = null
            running
        }
        cancelCall()
        return wasRunning
    }

    internal fun cancelCall() {
        call?.cancel()
    }

    private fun newCall(request: Request): Call =
        manager.client.newCall(request).also { call = it; if (removed || manager.closed) it.cancel() }

    private fun stopped() = removed || manager.closed

    private fun download(token: Any) {
        synchronized(this) {
            if (run !== token || stopped()) return
            running = true
        }
        try {
            manager.notifyListeners(this) { it.onDownloadStart(this) }
            val target = targetFile()
            target.parentFile!!.mkdirs()
            downloadedSizeBytes = if (target.exists()) target.length() else 0
            if (manager.filesDir.usableSpace < estimatedSizeBytes - downloadedSizeBytes) {
                throw Utils.LowDiskSpaceException()
            }
            manager.db.putFile(this, contentURL, target.absolutePath)
            val request = Request.Builder().url(contentURL!!)
            if (downloadedSizeBytes > 0) request.header("Range", "bytes=$downloadedSizeBytes-")
            newCall(request.build()).execute().use { response ->
                val code = response.code()
                if (code != 200 && code != 206) throw IOException("HTTP $code for $contentURL")
                if (code == 200) downloadedSizeBytes = 0
                val input = response.body()!!.byteStream()
                FileOutputStream(target, code == 206).use { out ->
                    val buffer = ByteArray(8 * 1024)
                    var lastProgress = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        downloadedSizeBytes += read
                        manager.db.saveItem(this)
                        val now = System.currentTimeMillis()
                        if (now - lastProgress >= 100) {
                            lastProgress = now
                            manager.notifyListeners(this) { it.onProgressChange(this, downloadedSizeBytes) }
                        }
                        if (stopped()) return
                        if (synchronized(this) { pauseRequested }) {
                            finish(DownloadState.PAUSED)
                            manager.notifyListeners(this) { it.onDownloadPause(this) }
                            return
                        }
                    }
                }
            }
            manager.db.setFileComplete(this)
            finish(DownloadState.COMPLETED)
            manager.notifyListeners(this) { it.onDownloadComplete(this) }
        } catch (e: Exception) {
            if (stopped()) return
            finish(DownloadState.FAILED)
            manager.notifyListeners(this) { it.onDownloadFailure(this, e) }
        } finally {
            call = null
            if (synchronized(this) { running = false; removed }) manager.itemDir(itemId).deleteRecursively()
        }
    }

    private fun finish(newState: DownloadState) {
        synchronized(this) {
            state = newState
            run = null
            pauseRequested = false
        }
        manager.db.saveItem(this)
    }
}
