package tv.vhx

import android.content.Context
import tv.vhx.util.download.manager.DLManager

/**
 * The app's settings, stored in SharedPreferences.
 */
class Preferences(context: Context) {

    /** Download quality: the lowest bitrate a downloaded track should have. */
    enum class DownloadQuality(val minBitrate: Long) { LOW(0), MEDIUM(1_000_000), HIGH(3_000_000) }

    private val store = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    var isLoggedIn: Boolean
        get() = store.getBoolean("logged_in", false)
        set(value) = store.edit().putBoolean("logged_in", value).apply()

    var isToSyncOverWifiOnly: Boolean
        get() = store.getBoolean("sync_wifi_only", true)
        set(value) {
            store.edit().putBoolean("sync_wifi_only", value).apply()
            DLManager.notifyConnectionOrSettingsChanged()
        }

    var useLightTheme: Boolean
        get() = store.getBoolean("light_theme", true)
        set(value) = store.edit().putBoolean("light_theme", value).apply()

    var downloadQuality: DownloadQuality
        get() = DownloadQuality.valueOf(store.getString("download_quality", null) ?: DownloadQuality.MEDIUM.name)
        set(value) = store.edit().putString("download_quality", value.name).apply()

    /** Base URL of the site API; a run points it at the API server of its choice. */
    var apiBaseUrl: String
        get() = store.getString("api_base_url", null) ?: "http://localhost:8080/"
        set(value) = store.edit().putString("api_base_url", value).apply()

    var showBadgeForLibrary: Boolean
        get() = store.getBoolean("library_badge", false)
        set(value) = store.edit().putBoolean("library_badge", value).apply()
}
