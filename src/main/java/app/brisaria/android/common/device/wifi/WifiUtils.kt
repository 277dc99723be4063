package app.brisaria.android.common.device.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object WifiUtils {
    /**
     * True when the active network goes over Wi-Fi; no connectivity service or no active network
     * gives false.
     */
    fun hasWifiConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
