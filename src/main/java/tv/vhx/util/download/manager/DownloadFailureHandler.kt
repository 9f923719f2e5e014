/*
 * Decides what happens after a download error from the HTTP response code of the given connection.
 * A 410 Gone response asks DLManager to download the video again. Any other code marks the video
 * FAILED and logs the original throwable.
 */
package tv.vhx.util.download.manager

import java.net.HttpURLConnection
import java.net.URLConnection
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.DownloadStatus

internal class DownloadFailureHandler(
        private val videoId: Long?,
        private val throwable: Throwable,
        private val manager: DLManager
) : Function1<URLConnection, Unit> {

    override fun invoke(connection: URLConnection) {
        val httpConnection = connection as? HttpURLConnection
        // Non-HTTP connections get 0, which falls into the else branch.
        val responseCode = httpConnection?.responseCode
                ?: 0
        // Only the code is needed, so the probe's connection is released at once.
        httpConnection?.disconnect()
        when (responseCode) {
            HttpURLConnection.HTTP_GONE -> {
                // A null videoId returns at once, with no status change and no logging.
                DLManager.reDownload(videoId ?: return)
            }
            else -> {
                manager.updateStatus(videoId, DownloadStatus.FAILED)
                AnalyticsClient.logException(throwable)
            }
        }
    }
}
