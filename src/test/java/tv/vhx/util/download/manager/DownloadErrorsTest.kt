/*
 * Feeds DLManager.handleExceptions one error per video and checks what each error leads to: a new
 * status, removal from the store, a toast, a notification or a fresh download. A second
 * MockWebServer, probed, answers the manager's requests to an item's URL with the codes queued on
 * it, in order. The manager reacts off the test thread, so every outcome is awaited. The cases
 * share the store and the latest toast, so their order in the test matters.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationManager
import com.kaltura.dtg.Utils
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.offlineVideo
import tv.vhx.runUntil
import tv.vhx.runUntilStatus
import tv.vhx.startApp
import tv.vhx.stored

@RunWith(RobolectricTestRunner::class)
class DownloadErrorsTest {

    private val server = startApp()
    /**
     * Answers its requests with the queued responses, in the order they were queued.
     */
    private val probed = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        probed.shutdown()
    }

    /**
     * Builds a Retrofit HttpException with the given status code and an empty body.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))

    /**
     * Only the latest toast's text is compared, so an earlier identical message could satisfy the
     * wait. This is why the toasts are reset before the last case.
     */
    private fun runUntilToast(resId: Int) = runUntil { ShadowToast.getTextOfLatestToast() == VHXApplication.getString(resId) }

    @Test
    fun `each kind of download error leads to its own outcome`() {
        DLManager.isToastAllowed = true
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

        // Low storage: message, notification, unfinished downloads queued again.
        offlineVideo(99, DownloadStatus.COMPLETED)
        offlineVideo(2, DownloadStatus.FAILED)
        DLManager.handleExceptions(2, Utils.LowDiskSpaceException())
        runUntilToast(R.string.library_offline_download_no_space_message_error)
        runUntil { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == ShadowToast.getTextOfLatestToast() } }
        // The failed video 2 is queued again and completes, while the completed video 99 keeps its
        // status.
        runUntilStatus(2, DownloadStatus.COMPLETED)
        assertEquals(DownloadStatus.COMPLETED, stored(99)!!.status)

        // Any other error probes the item's URL: 410 downloads again, another answer fails, no answer waits.
        offlineVideo(1, DownloadStatus.FAILED)
        // The 410 answers item 1's probe, and the 500 answers item 20's, which is only set up
        // after item 1 completes.
        probed.enqueue(MockResponse().setResponseCode(410))
        probed.enqueue(MockResponse().setResponseCode(500))
        DLManager.contentManager.createItem("1", probed.url("/gone").toString())
        DLManager.handleExceptions(1, IOException("broken"))
        runUntilStatus(1, DownloadStatus.COMPLETED)
        offlineVideo(20, DownloadStatus.PAUSED)
        DLManager.contentManager.createItem("20", probed.url("/error").toString())
        DLManager.handleExceptions(20, IOException("broken"))
        runUntilStatus(20, DownloadStatus.FAILED)

        // 403: stopped, sign-in message. 404: removed, error message.
        offlineVideo(11, DownloadStatus.PAUSED)
        DLManager.handleExceptions(11, http(403))
        runUntilStatus(11, DownloadStatus.STOPPED)
        runUntilToast(R.string.general_renew_message_text_sign_in_only)
        offlineVideo(12, DownloadStatus.PAUSED)
        DLManager.handleExceptions(12, http(404))
        runUntil { stored(12) == null }
        runUntilToast(R.string.library_offline_download_generic_message_error)

        // An aborted SSL connection or an unknown host waits for a connection; other SSL errors fail.
        listOf(13L to SSLException("Read error: connection abort"), 14L to UnknownHostException("host"), 15L to SSLException("handshake"))
            .forEach { (id, error) ->
                offlineVideo(id, DownloadStatus.PAUSED)
                DLManager.handleExceptions(id, error)
            }
        runUntilStatus(13, DownloadStatus.WAITING_CONNECTION)
        runUntilStatus(14, DownloadStatus.WAITING_CONNECTION)
        runUntilStatus(15, DownloadStatus.FAILED)
        // So does a probe of an unreachable item, or of none.
        offlineVideo(21, DownloadStatus.PAUSED)
        offlineVideo(22, DownloadStatus.PAUSED)
        // Port 1 on loopback refuses the connection. Video 22 has no content item, so there is no
        // URL to probe.
        DLManager.contentManager.createItem("21", "http://127.0.0.1:1/none")
        DLManager.handleExceptions(21, IOException("broken"))
        DLManager.handleExceptions(22, IOException("broken"))
        runUntilStatus(21, DownloadStatus.WAITING_CONNECTION)
        runUntilStatus(22, DownloadStatus.WAITING_CONNECTION)

        // A video the API doesn't know reaches the manager as an HTTP 404: nothing is stored.
        ShadowToast.reset()
        DLManager.enqueue(404)
        runUntilToast(R.string.library_offline_download_generic_message_error)
        assertEquals(null, stored(404))
    }
}
