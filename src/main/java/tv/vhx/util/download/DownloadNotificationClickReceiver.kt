/*
 * Handles taps on download notification actions: reads the item id string extra, parses it to a
 * Long, and dispatches cancel, pause or resume (by re-enqueueing) to DLManager. A missing or
 * non-numeric id, or an unknown action, does nothing.
 */
package tv.vhx.util.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.DownloadNotificationManager

class DownloadNotificationClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val downloadItemId =
            intent?.getStringExtra(DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID)?.toLongOrNull()

        downloadItemId?.let {
            when (intent?.action) {
                DownloadNotificationManager.ACTION_CANCEL_DOWNLOAD -> DLManager.cancelSync(it)
                DownloadNotificationManager.ACTION_PAUSE_DOWNLOAD -> DLManager.pause(it)
                DownloadNotificationManager.ACTION_RESUME_DOWNLOAD -> DLManager.enqueue(it)
            }
        }
    }
}
