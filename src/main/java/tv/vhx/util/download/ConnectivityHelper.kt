package tv.vhx.util.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal val ConnectivityManager.currentConnectionType: ConnectionType
    get() {
        val info = activeNetworkInfo
        return if (info == null || !info.isConnected) {
            ConnectionType.NO_CONNECTION
        } else {
            // Wi-Fi counts here even on a metered hotspot, and so does unmetered cellular.
            if (isUsingWifi || !isActiveNetworkMetered) {
                ConnectionType.WIFI_OR_NOT_METERED
            } else {
                ConnectionType.CELLULAR_OR_METERED
            }
        }
    }

/**
 * activeNetworkInfo and TYPE_WIFI are deprecated but kept for older devices.
 */
@get:Suppress("DEPRECATION")
private val ConnectivityManager.isUsingWifi: Boolean
    get() {
        val legacyWifi = activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        // getNetworkCapabilities(activeNetwork) needs API 23.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            legacyWifi || getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } else {
            legacyWifi
        }
    }
