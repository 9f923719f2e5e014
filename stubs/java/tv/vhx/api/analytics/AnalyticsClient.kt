// Stand-in for the analytics service: records events and exceptions to android.util.Log.
package tv.vhx.api.analytics

import android.util.Log

enum class PlatformEventType { VIDEO_DOWNLOAD_STARTED, VIDEO_DOWNLOAD_COMPLETED }

enum class AnalyticsItemType { Video }

object AnalyticsClient {
    private const val TAG = "AnalyticsClient"

    fun logException(throwable: Throwable) {
        Log.w(TAG, "exception", throwable)
    }

    fun sendEvent(type: PlatformEventType, uniqueName: Long, itemType: AnalyticsItemType, itemTitle: String?) {
        Log.i(TAG, "$type $itemType $uniqueName $itemTitle")
    }
}
