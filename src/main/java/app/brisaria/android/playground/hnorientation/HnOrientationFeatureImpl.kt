/*
 * Implements the feature as inert: it reports itself unavailable, ignores every callback and
 * captured image, and leaves the camera size to automatic choice. Building location options is the
 * only member that throws.
 */
package app.brisaria.android.playground.hnorientation

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import app.brisaria.android.playground.common.AppScreen
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

class HnOrientationFeatureImpl : HnOrientationFeature {
    override suspend fun init(context: Context) = Unit

    override fun onCameraOpened(imageFormat: Int, imageWidth: Int, imageHeight: Int) = Unit

    override fun addSettingsItems(listScope: LazyListScope) = Unit

    /**
     * The non-null return type drops the interface's null fallback for default options; every call
     * throws IllegalStateException instead.
     */
    override fun createLocationBuildingOptions(screen: AppScreen): LocationComponentOptions {
        throw IllegalStateException("Nobody should create playground's Map Building options when playground is disabled")
    }

    override fun chooseCameraOutputSize(availableSizes: List<Pair<Int, Int>>): Pair<Int, Int>? = null

    override fun onStyleLoaded(
        mapView: MapView,
        mapboxMap: MapboxMap,
        style: Style,
        screen: AppScreen
    ) = Unit

    override fun onLocationComponentEnabled(
        locationComponent: LocationComponent,
        screen: AppScreen,
        coroutineScope: CoroutineScope
    ) = Unit

    override fun onLocationComponentUpdated(locationComponent: LocationComponent, screen: AppScreen) = Unit

    /**
     * Emits no UI, whether or not a sequence capture is running.
     */
    @Composable
    override fun CameraOverlay(sequenceCaptureInProgress: Boolean) = Unit

    /**
     * The captured file is neither read nor deleted here.
     */
    override suspend fun onImageCaptured(
        imageFile: File,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        azimuth: Double
    ) = Unit

    /**
     * A val set once at construction, so it stays false.
     */
    override val available: Boolean = false
}
