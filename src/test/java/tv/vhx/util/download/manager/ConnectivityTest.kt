/*
 * Checks that with the Wi-Fi-only setting on a mobile network, a download waits in
 * WAITING_CONNECTION. It then checks that either switching to Wi-Fi or turning the setting off
 * lets the download complete. DeviceNetwork switches the network type the app sees.
 */
package tv.vhx.util.download.manager

import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.runUntilStatus
import tv.vhx.settle
import tv.vhx.startApp
import tv.vhx.stubs.DeviceNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {

    private val server = startApp()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun `on a metered connection with Wi-Fi only a download waits until Wi-Fi comes or the setting is turned off`() {
        VHXApplication.preferences.isToSyncOverWifiOnly = true
        DeviceNetwork.connect(ConnectivityManager.TYPE_MOBILE)

        DLManager.enqueue(1)
        // The stored status is also pinned by its numeric code.
        assertEquals(64, runUntilStatus(1, DownloadStatus.WAITING_CONNECTION).status.code)
        DeviceNetwork.connect(ConnectivityManager.TYPE_WIFI)
        runUntilStatus(1, DownloadStatus.COMPLETED)
        // Lets the first download's remaining work end before the network changes again.
        settle()

        DeviceNetwork.connect(ConnectivityManager.TYPE_MOBILE)
        DLManager.enqueue(2)
        runUntilStatus(2, DownloadStatus.WAITING_CONNECTION)
        // Turning the setting off is enough to start the waiting download, with no network change.
        VHXApplication.preferences.isToSyncOverWifiOnly = false
        runUntilStatus(2, DownloadStatus.COMPLETED)
    }
}
