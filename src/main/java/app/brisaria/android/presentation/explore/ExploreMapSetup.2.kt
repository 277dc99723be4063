package app.brisaria.android.presentation.explore

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.awaitMap
import app.brisaria.android.presentation.common.orientation.Orientation

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the current explore state to the map on each call. The style reloads only when
 * shouldUpdateStyle is set, and tracking starts only once. Highlights, marker and camera are
 * reapplied every time.
 */
internal suspend fun setupExploreMap(
    mapView: MapView,
    shouldUpdateStyle: Boolean,
    mapStyle: MapStyle,
    context: Context,
    rememberedStyle: MutableState<MapStyle>,
    rememberedColorByAge: MutableState<Boolean>,
    colorByAge: Boolean,
    highlightFilters: ImmutableList<HighlightCaptureFilter>,
    detailed: Boolean,
    selectedSequenceId: String?,
    displayMarker: Boolean,
    imagePosition: LatLng?,
    imageRotation: Float,
    marker: Bitmap?,
    externalOrientation: Orientation?,
    externalLocationTracker: LocationTracker?,
    onTracking: (Boolean) -> Unit,
    cameraIsHeading: Boolean,
    orientation: Orientation,
    locationTracker: LocationTracker,
    trackingMode: TrackingMode,
    screen: AppScreen,
    coroutineScope: CoroutineScope,
    position: LatLng?,
    shouldUpdateZoom: MutableState<Boolean>,
) {
    mapView.awaitMap().let {
        if (shouldUpdateStyle) {
            it.updateMapStyle(mapStyle = mapStyle, context = context)
            // These are set only after a reload, so they hold the style and age colouring last
            // sent to the map.
            rememberedStyle.value = mapStyle
            rememberedColorByAge.value = colorByAge
        }

        // Code is executed once the style is loaded
        it.getStyle { style ->
            // Highlight has to be updated every time it is passed
            handleHighlight(highlightFilters, style, colorByAge, detailed)
            // Highlight selected sequence also when it is passed
            MapBoxUtils.highlightSelectedSequence(
                style,
                selectedSequenceId = selectedSequenceId,
                detailed = detailed
            )
            // Place Marker for selected image
            setMapMarker(
                displayMarker = displayMarker,
                imagePosition = imagePosition,
                imageRotation = imageRotation,
                marker = marker,
                style
            )
            // Start tracking when none is already running
            if (!it.locationComponent.isLocationComponentActivated) {
                // Check if tracking should be done internal when external tracker are absent
                val shouldTrackOrientationInternally = externalOrientation == null
                // Internal tracking runs only for sources not supplied from outside. The
                // disposable effects stop only those internal ones, so both null checks must stay
                // in step.
                val shouldTrackPositionInternally = externalLocationTracker == null
                // This is skipped once the location component is activated, so repeated calls do
                // not start tracking again.
                it.initTracking(
                    style = style,
                    context = context,
                    onTracking = onTracking,
                    cameraIsHeading = cameraIsHeading,
                    orientation = orientation,
                    locationTracker = locationTracker,
                    trackingMode = trackingMode,
                    shouldTrackOrientationInternally = shouldTrackOrientationInternally,
                    shouldTrackPositionInternally = shouldTrackPositionInternally,
                    screen = screen,
                    coroutineScope = coroutineScope
                )
            }
            // Update Camera Position when it is passed
            it.handleCameraPosition(
                cameraPosition = position,
                trackingMode = trackingMode,
                shouldUpdateZoom = shouldUpdateZoom,
                screen = screen
            )

        }
    }
}
