package tv.vhx

import android.net.ConnectivityManager
import android.os.Looper
import com.vimeo.player.ott.models.video.Duration
import java.io.File
import java.util.concurrent.ExecutorService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.stubs.CatalogueServer
import tv.vhx.stubs.DeviceNetwork
import tv.vhx.stubs.SignIn
import tv.vhx.util.download.manager.DLManager

val store get() = VimeoOTTApiClient.offlineContentApi

/**
 * Starts the catalogue server, signs in, connects Wi-Fi and lets the download manager resume; returns
 * once the start-up work (the migration, the licence renewal and the search for a next download) is
 * over, so that it leaves the videos a test stores alone.
 */
fun startApp(bytesPerSecond: Long = 0): CatalogueServer {
    val server = CatalogueServer(File("stubs/catalogue"), bytesPerSecond).start()
    VHXApplication.preferences.apiBaseUrl = server.baseUrl
    SignIn.signIn()
    DeviceNetwork.connect(ConnectivityManager.TYPE_WIFI)
    DLManager.onResume()
    runUntil { ShadowLog.getLogs().map { it.msg }.containsAll(listOf("Downloads migrated", "Licenses successfully updated")) }
    settleDownloadThread()
    return server
}

/** Runs the main looper until done, failing after the timeout. */
fun runUntil(timeoutMillis: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Waits until DownloadToGo's thread, then the download manager's, has handled all that was sent to it:
 * the events of a finished download, and the updates they queued.
 */
fun settle() {
    drain(DLManager.contentManager.worker)
    settleDownloadThread()
}

/** Waits until the download manager's thread has handled all that was sent to it. */
fun settleDownloadThread() = drain(DLManager::class.java.getDeclaredField("ioExecutor").apply { isAccessible = true }.get(null) as ExecutorService)

private fun drain(executor: ExecutorService) {
    val marker = executor.submit {}
    runUntil { marker.isDone }
}

fun stored(videoId: Long): OfflineVideo? = store.getAllVideos().blockingGet().firstOrNull { it.id == videoId }

/** The stored text tracks as JSON, by remote URL. */
fun savedTextTracks() = store.readableDatabase.rawQuery("SELECT json FROM text_tracks ORDER BY remote_url", null)
    .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

fun runUntilStatus(videoId: Long, vararg statuses: DownloadStatus): OfflineVideo {
    runUntil { stored(videoId)?.status in statuses }
    return stored(videoId)!!
}

fun offlineVideo(id: Long, status: DownloadStatus, path: String? = null, licenseUrl: String? = null) = OfflineVideo(
    id, status = status, path = path, licenseUrl = licenseUrl, downloadOrder = store.blockingGetNextDownloadOrder(),
    description = null, shortDescription = null, pageUrl = null, thumbnails = null, title = "Video $id",
    commentsEnabled = false, duration = Duration(60), isFree = true, slug = null, canonicalCollectionId = 0
).also { store.save(it) }
