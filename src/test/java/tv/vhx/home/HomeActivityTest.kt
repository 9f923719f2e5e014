/*
 * Drives HomeActivity and DownloadActionHandler against the app started by startApp and its mock
 * server. Downloads and UI updates finish off the test thread, so each test seeds offline videos
 * and then waits with runUntil or runUntilStatus before asserting. The handler's three callbacks
 * append labelled entries to calls. Tests can then assert exactly which callback fired, with which
 * video id, and that no other did.
 */
package tv.vhx.home

import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus.*
import tv.vhx.lists.offline.OfflineVideoView
import tv.vhx.offlineVideo
import tv.vhx.runUntil
import tv.vhx.runUntilStatus
import tv.vhx.startApp
import tv.vhx.store
import tv.vhx.stored
import tv.vhx.util.download.ui.DownloadActionHandler

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class HomeActivityTest {


    /**
     * The app starts as each test instance is built, and tearDown shuts the server down.
     */
    private val server = startApp()
    private val context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<Any>()
    /**
     * The callbacks are passed in this order: removal, request and pending click. The last two
     * record the video id.
     */
    private val handler = DownloadActionHandler.Builder().build({ calls += "removed" }, { calls += "requested $it" }, { calls += "pending $it" })

    @After
    fun tearDown() = server.shutdown()

    /**
     * The id goes in under "LaunchVideoExtra", the same key a tapped row's intent carries.
     */
    private fun launch(videoId: Long? = null) = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(context, HomeActivity::class.java).apply { videoId?.let { putExtra("LaunchVideoExtra", it) } }).setup().get()

    /**
     * Maps the attached rows by title; if two rows shared a title, only the last would be kept.
     */
    private fun HomeActivity.rows() = findViewById<RecyclerView>(R.id.home_library).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as OfflineVideoView }.associateBy { it.title.text.toString() }
    }

    private fun OfflineVideoView.state() = findViewById<TextView>(R.id.offline_video_state_text).text.toString()

    @Test
    fun `a video launch shows its title, sync button and the library, and the button downloads then removes it`() {
        offlineVideo(2, COMPLETED)
        val activity = launch(1)
        val sync = activity.findViewById<View>(R.id.home_sync_button)
        runUntil { sync.visibility == View.VISIBLE && activity.rows().isNotEmpty() }
        assertEquals("Morning Stretch", activity.findViewById<TextView>(R.id.home_video_title).text)
        assertEquals(setOf("Video 2"), activity.rows().keys)

        // The first click downloads video 1 to completion; the second, on the now completed video,
        // removes it from the store.
        sync.performClick()
        runUntilStatus(1, COMPLETED)
        sync.performClick()
        runUntil { stored(1) == null }
    }

    @Test
    fun `library rows show each download state, a tap opens the video and cancel removes a stopped one`() {
        offlineVideo(11, QUEUED)
        store.save(offlineVideo(12, IN_PROGRESS).copy(currentBytes = 50, totalBytes = 200))
        offlineVideo(13, WAITING_CONNECTION)
        offlineVideo(14, STOPPED)
        // A completed row shows its formatted size, 307 200 bytes, instead of a label. Video 12's
        // 50 of 200 bytes shows as 25%.
        store.save(offlineVideo(15, COMPLETED).copy(currentBytes = 307_200))
        val activity = launch()
        val expected = mapOf("Video 11" to "Queued", "Video 12" to "Downloading • 25%", "Video 13" to "Waiting for Wi-Fi",
            "Video 14" to "Stopped", "Video 15" to Formatter.formatShortFileSize(activity, 307_200))
        fun states() = activity.rows().mapValues { it.value.state() }
        // A timeout is swallowed here, so the assertion below reports the expected and actual
        // states instead.
        runCatching { runUntil(5_000) { states() == expected } }
        assertEquals(expected, states())

        activity.rows().getValue("Video 12").performClick()
        // Tapping a row starts an activity whose intent carries that row's video id.
        assertEquals(12L, shadowOf(activity).nextStartedActivity.getLongExtra("LaunchVideoExtra", -1))

        val cancel = activity.rows().getValue("Video 14").cancelDownload
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        runUntil { stored(14) == null }
        assertEquals(expected.keys - "Video 14", activity.rows().keys)
    }

    @Test
    fun `a tap with no download enqueues the video and reports the request`() {
        // NONE means no download exists yet, so the handler enqueues one and only the request
        // callback fires.
        handler.resolveAction(context, 1, null, NONE)
        runUntilStatus(1, COMPLETED)
        assertEquals(listOf("requested 1"), calls)
    }

    @Test
    fun `a tap on a pending download stops it and reports the click`() {
        offlineVideo(1, QUEUED)
        handler.resolveAction(context, 1, null, QUEUED)
        runUntilStatus(1, STOPPED)
        assertEquals(listOf("pending 1"), calls)
    }

    @Test
    fun `a tap on a completed download removes it and reports the removal`() {
        offlineVideo(2, COMPLETED)
        handler.resolveAction(context, 2, null, COMPLETED)
        runUntil { stored(2) == null }
        assertEquals(listOf("removed"), calls)
    }

    @Test
    fun `a tap when signed out stores nothing and asks to sign in`() {
        // When signed out, the handler stops before any callback and only shows the sign-in toast.
        VHXApplication.preferences.isLoggedIn = false
        handler.resolveAction(context, 1, null, NONE)
        runUntil { true }
        assertNull(stored(1))
        assertEquals(context.getString(R.string.general_renew_message_text_sign_in_only), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Any>(), calls)
    }
}
