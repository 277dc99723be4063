/*
 * Implements MapBuildingFeature with no behaviour. Both flags are fixed getters that return false.
 * Every camera, capture, settings, style and location callback has an empty body, and the location
 * options factory returns null. No state is held, so calls can come in any order and none of them
 * changes anything.
 */
package app.brisaria.android.playground.mapbuilding

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import app.brisaria.android.playground.common.AppScreen

import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import java.io.File

import kotlinx.coroutines.CoroutineScope

class MapBuildingFeatureImpl : MapBuildingFeature {
    /**
     * This is a getter rather than a stored value, so it returns false on every read.
     */
    override val available: Boolean
        get() = false
    /**
     * This also returns false on every read, and nothing in this class changes it.
     */
    override val denseCapture: Boolean
        get() = false

    @Composable
    override fun CameraOverlay(sequenceCaptureInProgress: Boolean) {
    }

    override suspend fun init(context: android.content.Context) {
    }

    override fun onCameraOpened(imageFormat: Int, imageWidth: Int, imageHeight: Int) {
    }

    /**
     * The image file, position and azimuth are ignored, and the file is neither read nor removed
     * here.
     */
    override suspend fun onImageCaptured(
        imageFile: File,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        azimuth: Double
    ) {

    }

    override fun addSettingsItems(listScope: LazyListScope) {
    }

    override fun onStyleLoaded(
        mapView: MapView,
        mapboxMap: MapboxMap,
        style: Style,
        screen: AppScreen
    ) {
    }

    /**
     * This returns null instead of throwing, which the nullable return type allows, unlike the
     * error thrown by VpFeatureImpl.
     */
    override fun createLocationBuildingOptions(screen: AppScreen): LocationComponentOptions? {
        return null
    }

    override fun onLocationComponentEnabled(
        locationComponent: LocationComponent,
        screen: AppScreen,
        coroutineScope: CoroutineScope
    ) {
    }

    override fun onLocationComponentUpdated(locationComponent: LocationComponent, screen: AppScreen) {
    }

}
