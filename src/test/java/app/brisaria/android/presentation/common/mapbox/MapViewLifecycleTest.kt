/*
 * A Robolectric test of the map view's lifecycle. It composes the view given by
 * rememberMapViewWithLifecycle in a plain activity, waits for the map, and hooks the map's
 * location component to the app's location engine over a GPS tracker. A fix handed to the tracker
 * while the activity is started must move the camera. After pause and stop, a second fix still
 * reaches the tracker but leaves the camera where it was. The component is enabled before the
 * first fix and the activity is stopped before the second, and the assertions depend on that
 * order.
 */
package app.brisaria.android.presentation.common.mapbox

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.viewinterop.AndroidView
import app.brisaria.android.common.device.location.BrisariaLocationTracker
import app.brisaria.android.common.mapbox.BrisariaLocationEngine
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapViewLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A GPS fix with 5 m accuracy, at the given time in milliseconds.
     */
    private fun fix(latitude: Double, longitude: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.time = time
        accuracy = 5f
    }

    @Test
    fun mapGetsReadyAndItsCameraFollowsTheTrackerOnlyWhileTheScreenIsStarted() {
        // setup() takes the activity through create, start and resume, so the map view is composed
        // in a started screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        var map: MapboxMap? = null
        activity.get().setContent {
            val mapView = rememberMapViewWithLifecycle()
            AndroidView(factory = { mapView })
            // awaitMap suspends until the map is ready; the effect hands it to the test through
            // map.
            LaunchedEffect(mapView) { map = mapView.awaitMap() }
        }
        // Idling the main looper runs the composition and the map's ready callback.
        shadowOf(Looper.getMainLooper()).idle()
        val mapboxMap = checkNotNull(map) { "The map never became ready" }

        // As MapBoxUtils.enableLocationComponent does, with the app's engine over the GPS tracker
        val tracker = BrisariaLocationTracker(app)
        // Setting useDefaultLocationEngine to false keeps the component on the tracker-backed
        // engine instead of the library's default one.
        mapboxMap.locationComponent.activateLocationComponent(
            LocationComponentActivationOptions.builder(app, null)
                .locationEngine(BrisariaLocationEngine(tracker))
                .useDefaultLocationEngine(false)
                .build(),
        )
        mapboxMap.locationComponent.isLocationComponentEnabled = true
        // In this camera mode the camera follows each location the component receives, with north
        // kept up.
        mapboxMap.locationComponent.cameraMode = CameraMode.TRACKING_GPS_NORTH

        // The tracker's GPS listener hands each fix to onLocationChanged
        tracker.onLocationChanged(fix(47.3769, 8.5417, 1_000))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LatLng(47.3769, 8.5417), mapboxMap.cameraPosition.target)

        // Once the screen stops, the map view stops its location component and the engine leaves
        // the tracker: the next fix no longer moves the camera.
        activity.pause().stop()
        tracker.onLocationChanged(fix(46.2044, 6.1432, 60_000))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LatLng(47.3769, 8.5417), mapboxMap.cameraPosition.target)
        // The tracker kept the second fix, so only the camera's link to it was cut.
        assertEquals(LatLng(46.2044, 6.1432), LatLng(tracker.location!!))
    }
}
