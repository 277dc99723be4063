/*
 * Checks WifiUtils.hasWifiConnection against the transport of the active network, which is set
 * through the ConnectivityManager shadow.
 */
package app.brisaria.android.common.device.wifi

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Whether WifiUtils sees a Wi-Fi connection while the active network goes over [transport]. */
    private fun wifiOver(transport: Int): Boolean {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with a single transport are attached to the current active network,
        // replacing what the shadow reported for it.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return WifiUtils.hasWifiConnection(app)
    }

    @Test
    fun onlyAnActiveNetworkOverWifiCounts() {
        // Both calls act on the same active network, and each replaces its capabilities: Wi-Fi
        // gives true, cellular gives false.
        assertEquals(listOf(true, false), listOf(wifiOver(NetworkCapabilities.TRANSPORT_WIFI), wifiOver(NetworkCapabilities.TRANSPORT_CELLULAR)))
    }
}
