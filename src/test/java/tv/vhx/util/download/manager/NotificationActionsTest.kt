/*
 * Taps the actions on download notifications, as a user would, and checks the effect on each
 * download's status and files. The server is throttled to 100 000 bytes per second, so a download
 * is still running when Pause or Cancel arrives. Notifications are read from the shadow
 * NotificationManager and matched by title, which is the video's title.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.runUntil
import tv.vhx.runUntilStatus
import tv.vhx.settle
import tv.vhx.startApp
import tv.vhx.stored

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {

    private val server = startApp(bytesPerSecond = 100_000)
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = server.shutdown()

    private fun shown(video: String) = notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == video }

    /** Taps that action of the video's notification, as the user does. */
    private fun tap(video: String, action: String) {
        // The lookup is re-run because a notification and its actions are replaced as the download
        // changes state.
        fun find() = shown(video)
            .flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == action }
        runUntil { find() != null }
        find()!!.actionIntent.send()
    }

    @Test
    fun `pause, resume and cancel from the notification change the download and its file`() {
        DLManager.enqueue(1)
        tap("Morning Stretch", "Pause")
        // The paused status is also pinned by its numeric code.
        assertEquals(4, runUntilStatus(1, DownloadStatus.PAUSED).status.code)
        val partial = File(VHXApplication.context.filesDir, "dtg/items/1/1.media")
        // The partial file under dtg/items holds some, but not all, of the 307 200 bytes.
        assertTrue(partial.length() in 1 until 307_200)

        tap("Morning Stretch", "Resume")
        runUntil { stored(1)?.path != null && notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Download complete" } }
        // After resuming, the finished file matches the stub byte for byte.
        assertArrayEquals(File("stubs/catalogue/1.media").readBytes(), File(URI(stored(1)!!.path)).readBytes())

        DLManager.enqueue(2)
        runUntilStatus(2, DownloadStatus.IN_PROGRESS)
        // Each notification opens its own video.
        fun opens(video: String) = shown(video).map { shadowOf(it.contentIntent).savedIntent.getLongExtra("LaunchVideoExtra", 0) }
        runUntil { opens("Fresh Pasta by Hand").isNotEmpty() }
        // Each title must yield exactly one notification, and each opens its own video's id.
        assertEquals(listOf(1L, 2L), opens("Morning Stretch") + opens("Fresh Pasta by Hand"))
        tap("Fresh Pasta by Hand", "Cancel")
        runUntil { stored(2) == null }
        settle()
        // Cancel removes the record, the partial media file and the content manager's item.
        assertFalse(File(VHXApplication.context.filesDir, "dtg/items/2/2.media").exists())
        assertEquals(null, DLManager.contentManager.findItem("2"))
    }
}
