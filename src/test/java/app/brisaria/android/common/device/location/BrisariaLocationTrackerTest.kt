/*
 * Checks that BrisariaLocationTracker passes GPS fixes to its listeners only when a location
 * permission is granted and the GPS provider is enabled. Each test sets permissions and provider
 * state on the Robolectric shadows. It then checks that locationPermissionsGranded and
 * isGpsEnabled report that state, and collects what a fresh tracker delivers.
 */
package app.brisaria.android.common.device.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrisariaLocationTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the app's LocationManager, used both to send fixes and to switch the GPS
     * provider off.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))

    /** Starts a tracker, sends two GPS fixes a second apart through the location shadow and gives the latitudes its listener got. */
    private fun latitudesDelivered(): List<Double> {
        val tracker = BrisariaLocationTracker(app)
        val latitudes = ArrayList<Double>()
        tracker.addLocationListener(object : LocationTracker.Listener {
            override fun onLocationLost(provider: LocationTracker.Provider) {}
            override fun onLocationChanged(location: Location) { latitudes.add(location.latitude) }
        })
        tracker.requestUpdates()
        listOf(48.85, 48.86).forEach {
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = it; longitude = 2.35; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            // Advancing the main looper one second runs the queued callbacks before the next fix
            // and spaces the two fixes a second apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        return latitudes
    }

    @Test
    fun fixesOfTheGpsReachTheListenersWhenLocationIsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        assertEquals(listOf(true, true), listOf(locationPermissionsGranded(app), isGpsEnabled(app)))
        // Both fixes arrive, in the order sent: 48.85 then 48.86.
        assertEquals(listOf(48.85, 48.86), latitudesDelivered())
    }

    @Test
    fun noFixesWithoutTheLocationPermission() {
        // With no permission granted, the helper reports false and the listener gets nothing.
        assertEquals(false, locationPermissionsGranded(app))
        assertEquals(emptyList<Double>(), latitudesDelivered())
    }

    @Test
    fun noFixesWhileTheGpsIsSwitchedOff() {
        // Coarse permission alone satisfies locationPermissionsGranded, as the next assertion
        // shows, so the empty list here comes from the disabled provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        assertEquals(listOf(true, false), listOf(locationPermissionsGranded(app), isGpsEnabled(app)))
        assertEquals(emptyList<Double>(), latitudesDelivered())
    }
}
