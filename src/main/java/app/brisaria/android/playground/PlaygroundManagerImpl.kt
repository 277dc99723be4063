/*
 * Implements PlaygroundManager as a singleton that is switched off. isEnabled returns false,
 * capabilities overrides nothing, the feature map is empty and the lifecycle callbacks return
 * without doing any work. Because the inherited isAvailable needs both the enable flag and a
 * handler, it returns false for every Feature.
 */
package app.brisaria.android.playground

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.playground.common.playground.Capabilities
import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import java.io.File
import kotlinx.coroutines.CoroutineScope

object PlaygroundManagerImpl : PlaygroundManager {
    override fun isEnabled() = false

    override val capabilities: Capabilities = object : Capabilities {}

    // Stub lifecycle: every callback does nothing
    override val lifecycle: Lifecycle = object : Lifecycle {
        // Does no setup, so calling it leaves nothing to clean up.
        override suspend fun init(context: Context) {}

        override fun onCameraOpened(imageFormat: Int, imageWidth: Int, imageHeight: Int) {}

        override suspend fun onImageCaptured(
            imageFile: File,
            latitude: Double,
            longitude: Double,
            altitude: Double,
            azimuth: Double,
        ) {}

        override fun onLocationComponentEnabled(
            locationComponent: LocationComponent,
            screen: AppScreen,
            coroutineScope: CoroutineScope,
        ) {}

        override fun onLocationComponentUpdated(locationComponent: LocationComponent, screen: AppScreen) {}

        @Composable
        override fun CameraOverlay(sequenceCaptureInProgress: Boolean) {}

        override fun addSettingsItems(listScope: LazyListScope) {}

        // Unlike the other callbacks, which return quietly, this one throws NotImplementedError,
        // so callers must not ask this object for location options.
        override fun createLocationBuildingOptions(screen: AppScreen): LocationComponentOptions =
            throw NotImplementedError("Shouldn't be called in stub")

        override fun onStyleLoaded(mapView: MapView, mapboxMap: MapboxMap, style: Style, screen: AppScreen) {}
    }

    /**
     * Every lookup by Feature returns null.
     */
    override val features: Map<PlaygroundManager.Companion.Feature, FeatureHandler> = emptyMap()
}
