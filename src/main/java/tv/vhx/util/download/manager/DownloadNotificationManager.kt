/*
 * Builds and posts the app's download notifications: a progress notification with pause, resume
 * and cancel buttons, a finished notice, and a low-storage warning. updateNotification and
 * lowStorageNotification build a notification, store it in a pending map keyed by tag, and then
 * call dispatchNotifications. That method posts everything pending at most once per update
 * interval, or otherwise reschedules itself on the main thread for the time that is left. Every
 * notification shares one id and is told apart by its tag. The pending map is only read or changed
 * while holding the notification manager's lock.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.downloadPercent
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.DownloadNotificationClickReceiver
import tv.vhx.util.download.orImmutableFlag

class DownloadNotificationManager(
        appName: String = Branded.appNameShort, // Used as the name of the notification channel
        private val downloadNotificationChannelId: String = "VHX.DownloadEndedBroadcastReceiver",
        private val notificationUpdateInterval: Long = 1000 // milliseconds
) {

    /**
     * Actions and extra key read by DownloadNotificationClickReceiver from the broadcasts the
     * notification buttons send; the extra carries the item id string.
     */
    companion object {
        const val ACTION_PAUSE_DOWNLOAD = "DownloadNotificationManager.PAUSE_DOWNLOAD"
        const val ACTION_RESUME_DOWNLOAD = "DownloadNotificationManager.RESUME_DOWNLOAD"
        const val ACTION_CANCEL_DOWNLOAD = "DownloadNotificationManager.CANCEL"
        const val EXTRA_DOWNLOAD_ITEM_ID = "DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID"
    }

    val context: Context
        get() = VHXApplication.context

    /**
     * Besides posting and cancelling, this object is the lock that guards notificationMap.
     */
    private val notificationManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(context) }
    /**
     * Notifications built but not yet posted, keyed by tag; a later update for the same tag
     * replaces the earlier one, so only the newest state of each item is posted when the throttle
     * opens.
     */
    private val notificationMap = mutableMapOf<String, Notification>()
    /**
     * Written by whichever thread runs dispatchNotifications, which may be a caller's thread or
     * the main thread through the handler.
     */
    @Volatile
    private var lastTimeNotificationsDispatched: Long = 0
    private val notificationUpdateHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single instance, so removeCallbacks can drop an earlier scheduled retry before a new one
     * is posted.
     */
    private val notificationDispatchRunnable = Runnable {
        dispatchNotifications()
    }
    /**
     * Item id of the notification currently shown as in progress or paused, or -1 when there is
     * none.
     */
    private var currentInProgressId = AtomicLong(-1)

    /**
     * Runs at construction, so on Android O and later the channel exists before any notification
     * is built with its id.
     */
    init {
        // If the OS version allows, create a notification channel for download notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                downloadNotificationChannelId,
                appName,
                NotificationManager.IMPORTANCE_LOW // We don't want the notification to make any sound
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat
            .Builder(context, downloadNotificationChannelId)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    /**
     * The three action builders differ only in intent action and label. The request code is the
     * item id parsed as an Int, so ids must be numeric strings. Because the intent actions differ,
     * one item's cancel, pause and resume PendingIntents stay distinct despite sharing that code.
     * FLAG_UPDATE_CURRENT refreshes the extra of an existing match.
     */
    private fun getCancelDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java)
        intent.action = ACTION_CANCEL_DOWNLOAD
        intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                item.itemId.toInt(),
                intent,
                orImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        return NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.general_cancel_button),
            pendingIntent
        ).build()
    }

    private fun getResumeDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java)
        intent.action = ACTION_RESUME_DOWNLOAD
        intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                item.itemId.toInt(),
                intent,
                orImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        return NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.library_offline_notification_download_action_resume_button),
            pendingIntent
        ).build()
    }

    private fun getPauseDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java)
        intent.action = ACTION_PAUSE_DOWNLOAD
        intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                item.itemId.toInt(),
                intent,
                orImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        return NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.library_offline_notification_download_action_pause_button),
            pendingIntent
        ).build()
    }

    private fun dispatchNotifications() {
        val now = Date().time
        // For example, with a 1000 ms interval, a last dispatch at 10000 and now at 10300 give 300
        // here, and the retry is posted 700 ms later.
        val sinceLastDispatch = now - lastTimeNotificationsDispatched
        // An elapsed time exactly equal to the interval falls to the else branch and schedules a
        // retry with zero delay.
        if (sinceLastDispatch > notificationUpdateInterval) {
            // Posts each pending notification under the shared id 54321 with its key as tag, then
            // empties the map so nothing is posted twice.
            synchronized(notificationManager) {
                notificationMap.forEach {
                    notificationManager.notify(it.key, 54321, it.value)
                }
                notificationMap.clear()
            }
            lastTimeNotificationsDispatched = now
        } else {
            // Try again once the update interval has passed
            notificationUpdateHandler.removeCallbacks(notificationDispatchRunnable)
            val remainingIntervalTime = notificationUpdateInterval - sinceLastDispatch
            notificationUpdateHandler.postDelayed(notificationDispatchRunnable, remainingIntervalTime)
        }
    }

    /**
     * Opens the tablet or phone home activity. With an item id, the id goes in as the
     * LaunchVideoExtra extra; without one, request code 0 is used, as for the low-storage warning.
     */
    private fun getPendingIntent(itemId: Long?): PendingIntent? {
        val mainContent = when (Device.getType()) {
            Device.Type.TABLET -> HomeTabletActivity::class.java
            else -> HomeActivity::class.java
        }
        val notificationIntent = Intent(context, mainContent)
        if (itemId != null) {
            notificationIntent.putExtra("LaunchVideoExtra", itemId)
        }
        // One request code per item, so one notification's intent does not overwrite another's extra.
        return PendingIntent.getActivity(context, itemId?.toInt() ?: 0, notificationIntent, orImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * Queues a high-priority warning under tag "0" that opens the home screen and disappears when
     * tapped, then sends it through the same throttle as download updates.
     */
    fun lowStorageNotification() {
        val reason = VHXApplication.getString(R.string.library_offline_download_no_space_message_error)
        val builder = createNotificationBuilder()
            .setContentIntent(getPendingIntent(null))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(reason)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        synchronized(notificationManager) {
            notificationMap.put("0", builder.build())
        }
        dispatchNotifications()
    }

    /**
     * Picks the notification from the item's state. Paused and in-progress items get a progress
     * bar with cancel plus resume or pause. A completed item gets a dismissible finished notice.
     * Any other state removes the item's notification without posting anything.
     */
    fun updateNotification(item: DownloadItem, title: String) {
        val tag = item.itemId
        val builder: NotificationCompat.Builder
        when (item.state) {
            DownloadState.PAUSED, DownloadState.IN_PROGRESS -> {
                // Only one in-progress notification is shown at a time
                val id = item.itemId.toLong()
                // When another item starts or resumes, its notification replaces the previous
                // item's, which is cancelled by its tag along with any update still queued for it.
                if (currentInProgressId.get() != id) {
                    // AtomicLong.toString gives the stored number. With current id 17 and new item
                    // 42, this cancels tag "17" and then records 42; on the first call it cancels
                    // tag "-1", which matches nothing.
                    cancelNotification(currentInProgressId.toString())
                    currentInProgressId.set(id)
                }

                // Percentage for the current download item
                val percent = item.downloadPercent()

                // Only a running download is ongoing, so the user can swipe away a paused one.
                builder = createNotificationBuilder()
                    .setProgress(100, percent, false)
                    .setContentIntent(getPendingIntent(id))
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.library_offline_notification_download_in_progress_title))
                    .addAction(getCancelDownloadAction(item))
                    .setOngoing(item.state == DownloadState.IN_PROGRESS)

                // A paused item swaps the download icon for the finished one and offers resume
                // instead of pause, after the cancel button.
                if (item.state == DownloadState.PAUSED) {
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    builder.addAction(getResumeDownloadAction(item))
                }
                else {
                    builder.addAction(getPauseDownloadAction(item))
                }
            }
            DownloadState.COMPLETED -> {
                val id = item.itemId.toLong()
                // Clears the marker so the next item that starts does not cancel this finished
                // notice as if it were still the in-progress one.
                if (currentInProgressId.get() == id) {
                    currentInProgressId.set(-1)
                }
                val reason = context.getString(R.string.library_offline_notification_download_title)
                // A maximum of zero removes the progress bar left from the in-progress
                // notification.
                builder = createNotificationBuilder()
                    .setProgress(0, 0, false)
                    .setContentIntent(getPendingIntent(id))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentText(reason)
                    .setOngoing(false)
            }
            else -> {
                // Returns before queuing, so nothing is dispatched for this state.
                cancelNotification(item.itemId)
                return
            }
        }

        synchronized(notificationManager) {
            // Replaces any update still pending for this item, so only the newest one is posted.
            notificationMap.put(tag, builder.build())
        }

        dispatchNotifications()
    }

    /**
     * Removes a pending update as well as the posted notification, so a delayed dispatch cannot
     * bring it back. The tag must parse as a Long, and the in-progress marker is reset when it
     * matches.
     */
    fun cancelNotification(videoId: String) {
        synchronized(notificationManager) {
            if (currentInProgressId.get() == videoId.toLong()) {
                currentInProgressId.set(-1)
            }
            notificationMap.remove(videoId)
            notificationManager.cancel(videoId, 54321)
        }
    }
}
