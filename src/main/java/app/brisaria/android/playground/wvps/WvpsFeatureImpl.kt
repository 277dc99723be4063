/*
 * Stands in for the WVPS feature: it reports itself unavailable, exposes a result flow that stays
 * empty, and answers every map, camera and capture callback with nothing. The two sequence-control
 * queries fall back to the interface's default bodies through super. Creating location options is
 * the only call that fails. The class keeps no state between calls, so the order in which callers
 * invoke its methods does not matter.
 */
package app.brisaria.android.playground.wvps

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.playground.common.VpsSequenceResults
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * No-op implementation of [WvpsFeature], used while the playground is disabled.
 */
internal class WvpsFeatureImpl : WvpsFeature {

    override val available = false

    /**
     * Held in a MutableStateFlow but exposed as StateFlow; nothing here emits, so collectors only
     * ever see the empty list.
     */
    override val sequenceVpsResultFlow: StateFlow<List<VpsSequenceResults>>  = MutableStateFlow(
        listOf()
    )

    /**
     * Delegates to the default body declared in the parent interface, so its result follows
     * whatever that default returns.
     */
    override fun preventSequenceLoopUnlessForced(): Boolean = super.preventSequenceLoopUnlessForced()

    override fun manualCaptureButtonPresenceForced(): Boolean =
        super.manualCaptureButtonPresenceForced()

    override fun createLocationBuildingOptions(
        screen: AppScreen,
    ): LocationComponentOptions {
        // error() throws IllegalStateException, so any caller reaching this while the feature is
        // unavailable gets an exception rather than options.
        error("Nobody should create playground's Map Building options when playground is disabled")
    }

    override fun chooseCameraOutputSize(availableSizes: List<Pair<Int, Int>>): Pair<Int, Int>? {
        // no preferred optional size, i.e. we are fine with any
        return null
    }

    override fun onStyleLoaded(
        mapView: MapView,
        mapboxMap: MapboxMap,
        style: Style,
        screen: AppScreen,
    ) = Unit

    override fun onLocationComponentEnabled(
        locationComponent: LocationComponent,
        screen: AppScreen,
        coroutineScope: CoroutineScope,
    ) = Unit

    override fun onLocationComponentUpdated(
        locationComponent: LocationComponent,
        screen: AppScreen,
    ) = Unit

    @Composable
    override fun CameraOverlay(sequenceCaptureInProgress: Boolean) = Unit

    override fun addSettingsItems(listScope: LazyListScope) = Unit

    /**
     * Suspends nothing and returns at once, so awaiting it costs no work.
     */
    override suspend fun init(context: Context) = Unit

    override fun onCameraOpened(imageFormat: Int, imageWidth: Int, imageHeight: Int) = Unit

    override suspend fun onImageCaptured(
        imageFile: File,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        azimuth: Double,
    ) = Unit
}
