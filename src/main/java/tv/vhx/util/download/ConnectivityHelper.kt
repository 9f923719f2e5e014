/*
 * Classifies the device's active network as none, Wi-Fi or unmetered, or cellular or metered, and
 * exposes that both as on-demand checks and as a LiveData. The checks query ConnectivityManager
 * each time they are read. The LiveData only gets values after init registers a default-network
 * callback, which reposts the classification whenever a network becomes available, is lost or
 * changes capabilities.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication

internal val ConnectivityManager.currentConnectionType: ConnectionType
    get() {
        val info = activeNetworkInfo
        return if (info == null || !info.isConnected) {
            ConnectionType.NO_CONNECTION
        } else {
            // Wi-Fi counts even if metered, and any unmetered network counts even if cellular; for
            // example, a metered Wi-Fi hotspot still gives WIFI_OR_NOT_METERED.
            if (isUsingWifi || !isActiveNetworkMetered) {
                ConnectionType.WIFI_OR_NOT_METERED
            } else {
                ConnectionType.CELLULAR_OR_METERED
            }
        }
    }

@get:Suppress("DEPRECATION")
private val ConnectivityManager.isUsingWifi: Boolean
    get() {
        val legacyWifi = activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the capabilities of the active network are also checked, so Wi-Fi
            // reported there counts even when the legacy type differs.
            legacyWifi || getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } else {
            legacyWifi
        }
    }

enum class ConnectionType { NO_CONNECTION, WIFI_OR_NOT_METERED, CELLULAR_OR_METERED }

internal object ConnectivityHelper {

    private val connectivityManager: ConnectivityManager
        get() = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Posts the current connection type on each change of the default network. */
    val connectionTypeLiveData = MutableLiveData<ConnectionType>()

    val isWifiOrNetworkNotMetered: Boolean
        get() = connectivityManager.currentConnectionType == ConnectionType.WIFI_OR_NOT_METERED

    val hasNetworkAccess: Boolean
        get() = connectivityManager.currentConnectionType != ConnectionType.NO_CONNECTION

    fun init() {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = post()
            override fun onLost(network: Network) = post()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = post()
        })
    }

    private fun post() = connectionTypeLiveData.postValue(connectivityManager.currentConnectionType)
}
