// Stand-in for the device: starts the app under Robolectric as a user would (README's start command).
package tv.vhx.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = VHXApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val videoId = System.getProperty("video", "1").toLong()
        val server = CatalogueServer(File("stubs/catalogue"), bytesPerSecond = 200_000).start()
        try {
            VHXApplication.preferences.apiBaseUrl = server.baseUrl
            SignIn.signIn()
            DeviceNetwork.connect(ConnectivityManager.TYPE_WIFI)
            val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
                .putExtra(HomeActivity.EXTRA_VIDEO_ID, videoId)
            Robolectric.buildActivity(HomeActivity::class.java, intent).use { controller ->
                val activity = controller.setup().get()
                val syncButton = activity.findViewById<View>(R.id.home_sync_button)
                // The app logs "Video <id> not loaded" when the catalogue has no such video.
                val notLoaded = { ShadowLog.getLogs().any { it.msg == "Video $videoId not loaded" } }
                runUntil { syncButton.visibility == View.VISIBLE || notLoaded() }
                println("== Screen after start:\n${screenText(activity.window.decorView)}")
                if (syncButton.visibility != View.VISIBLE) {
                    println("== Video $videoId was not found in the catalogue")
                    return
                }
                syncButton.performClick()
                println("== Tapped the sync button")
                runUntil {
                    VimeoOTTApiClient.offlineContentApi.getAllVideos().blockingGet()
                        .firstOrNull { it.id == videoId }?.status in listOf(DownloadStatus.COMPLETED, DownloadStatus.FAILED)
                }
                runUntil { activity.findViewById<ViewGroup>(R.id.home_library).childCount > 0 }
                println("== Screen after the download:\n${screenText(activity.window.decorView)}")
                screenshot(activity.window.decorView, File("target/start-video-$videoId.png"))
            }
        } finally {
            server.shutdown()
        }
    }

    /**
     * Work posted to Robolectric's main looper runs only when the looper is idled, so this loop
     * idles it every 50 ms until the condition holds or the timeout passes. On a device, the main
     * looper runs by itself.
     */
    private fun runUntil(timeoutMillis: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screenText(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> if (view.text.isNullOrBlank()) "" else "  ${view.text}\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screenText(view.getChildAt(it)) }
        else -> ""
    }

    private fun screenshot(view: View, file: File) {
        try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: $file")
        } catch (e: Throwable) {
            println("== No screenshot: $e")
        }
    }
}
