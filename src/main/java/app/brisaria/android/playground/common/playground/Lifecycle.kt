package app.brisaria.android.playground.common.playground

import android.content.Context
import androidx.annotation.WorkerThread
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

/**
 * Callbacks a feature receives from the camera and map screens. None has a default body, so every
 * implementation must supply all of them.
 */
interface Lifecycle {


    /**
     * Initializes the feature
     */
    @WorkerThread
    suspend fun init(context: Context)

    /**
     * Drawn over the camera preview. The flag lets the overlay change while a sequence capture
     * runs.
     */
    @Composable
    fun CameraOverlay(sequenceCaptureInProgress: Boolean)

    /**
     * Called when the camera is opened, the format is an [android.graphics.ImageFormat] value
     */
    fun onCameraOpened(imageFormat: Int, imageWidth: Int, imageHeight: Int)

    /**
     * Return location options for the given screen, or null to keep the default ones
     */
    fun createLocationBuildingOptions(screen: AppScreen): LocationComponentOptions?

    fun onStyleLoaded(
        mapView: MapView,
        mapboxMap: MapboxMap,
        style: Style,
        screen: AppScreen
    )

    /**
     * A coroutine scope is supplied so the feature can launch asynchronous work from this
     * callback.
     */
    fun onLocationComponentEnabled(
        locationComponent: LocationComponent,
        screen: AppScreen,
        coroutineScope: CoroutineScope
    )

    fun onLocationComponentUpdated(locationComponent: LocationComponent, screen: AppScreen)

    /**
     * Attach settings related items
     */
    fun addSettingsItems(listScope: LazyListScope)

    /**
     * The callback will be run on worker thread
     */
    @WorkerThread
    suspend fun onImageCaptured(
        imageFile: File,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        azimuth: Double
    )
}
