/*
 * Runs a full download of catalogue video 1 through DLManager, with the mock server throttled to
 * 400 000 bytes per second. The throttle keeps the download in progress long enough for its states
 * and its "Downloading" notification to be seen. The test then checks the stored file and byte
 * count, the segment progress and the library badge. Finally it checks the subtitle tracks: the
 * video's own track and one saved beforehand for another video both end up downloaded into
 * downloadDir.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.runUntil
import tv.vhx.runUntilStatus
import tv.vhx.savedTextTracks
import tv.vhx.settle
import tv.vhx.startApp
import tv.vhx.store
import tv.vhx.stored

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val server = startApp(bytesPerSecond = 400_000)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun `an enqueued catalogue video is downloaded with its subtitles, notified and shown in the library badge`() {
        // Saved before the download for video 2, with a query string on its URL; it is still
        // expected to be downloaded alongside video 1's track.
        val leftQueued = ApiTextTrack("${server.baseUrl}media/1.en.vtt?retry", "vtt", videoId = 2)
        store.save(leftQueued)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val texts = mutableSetOf<String?>()

        DLManager.enqueue(1)

        // Either status is accepted, because the manager may have moved past QUEUED before the
        // first check.
        assertEquals("Morning Stretch", runUntilStatus(1, DownloadStatus.QUEUED, DownloadStatus.STARTING).title)
        runUntil {
            val shown = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
            // Notification text changes over time, so every text seen is collected to prove
            // "Downloading" appeared at some point.
            texts += shown
            stored(1)?.path != null && shown == listOf("Download complete")
        }
        assertTrue(texts.contains("Downloading"))
        settle()

        val video = stored(1)!!
        // 307 200 bytes is the full size of the stub media, and the stored byte count matches it.
        assertEquals(307_200L, File(URI(video.path)).length())
        assertEquals(307_200L, video.currentBytes)
        assertEquals(100, DLManager.segmentProgress(1))
        assertEquals(true, NotificationBadgeManager.showBadgeForLibrary.value)

        // Both the video's track and the one left queued end downloaded.
        runUntil { savedTextTracks().count { it.contains("\"downloadStatus\":2") } == 2 }
        val saved = savedTextTracks()
        assertEquals(2, saved.size)
        // The file name is the hash code of the track URL without the query string, plus a .vtt
        // extension.
        val subtitle = File(DLManager.downloadDir, "${"${server.baseUrl}media/1.en.vtt".hashCode()}.vtt")
        assertTrue(saved[0].contains(subtitle.absolutePath))
        assertTrue(subtitle.readText().startsWith("WEBVTT"))
    }
}
