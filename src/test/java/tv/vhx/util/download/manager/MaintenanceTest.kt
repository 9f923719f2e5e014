/*
 * Covers DLManager's maintenance work: renewing licenses of stored videos, clearing every
 * download, and the migration that repairs paths and restarts unfinished downloads. Each test
 * seeds the store, runs one manager call, then awaits its background work before checking the
 * store, the content manager and the download folder.
 */
package tv.vhx.util.download.manager

import android.os.Environment
import java.io.File
import java.io.IOException
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.offlineVideo
import tv.vhx.runUntil
import tv.vhx.runUntilStatus
import tv.vhx.savedTextTracks
import tv.vhx.settle
import tv.vhx.startApp
import tv.vhx.store
import tv.vhx.stored

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {

    private val server = startApp()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun `renewing licenses gives a video without DRM back unchanged and fails on the refusing license server`() {
        val plain = offlineVideo(1, DownloadStatus.COMPLETED)
        offlineVideo(3, DownloadStatus.QUEUED, licenseUrl = "http://127.0.0.1:1/license")
        // Only video 1 comes back, unchanged. The queued video 3 is left out, even though its
        // license URL is unreachable.
        assertEquals(listOf(plain), DLManager.updateLicenses(VHXApplication.context).toList().blockingGet())

        offlineVideo(2, DownloadStatus.COMPLETED, licenseUrl = "http://127.0.0.1:1/license")
        // A completed video whose license URL refuses connections makes the whole renewal fail
        // with IOException.
        DLManager.updateLicenses(VHXApplication.context).test().await().assertError(IOException::class.java)
    }

    @Test
    fun `clearing downloads removes the records, the items and the files`() {
        DLManager.enqueue(1)
        // The subtitle is written to the download folder too, so it must be done before the clearing.
        runUntil { stored(1)?.path != null && savedTextTracks().any { it.contains("\"downloadStatus\":2") } }
        val file = File(URI(stored(1)!!.path))

        DLManager.clearDownloads()
        // Lets file deletion finish before the store, the items and the folder are checked.
        settle()
        assertTrue(store.getAllVideos().blockingGet().isEmpty() && DLManager.contentManager.findItem("1") == null && !file.exists())
        // The folder ends empty, so the subtitle written there is removed as well.
        assertEquals(0, DLManager.downloadDir!!.listFiles()!!.size)
    }

    @Test
    fun `the migration finds moved files and starts unfinished downloads again`() {
        val moved = File(DLManager.downloadDir, "old.mp4").apply { writeText("video") }
        // The stored path names the Movies folder, while the file sits in the download folder. The
        // migration is expected to rewrite the path to where the file really is.
        offlineVideo(5, DownloadStatus.COMPLETED, path = moved.path.replace(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MOVIES))
        offlineVideo(6, DownloadStatus.STOPPED)
        offlineVideo(1, DownloadStatus.PAUSED)

        DLManager.newDownloaderMigration()

        runUntilStatus(1, DownloadStatus.COMPLETED)
        runUntil { stored(5)!!.path == moved.path }
        // A stopped video is not restarted; only the paused one is downloaded again.
        assertEquals(DownloadStatus.STOPPED, stored(6)!!.status)
    }
}
