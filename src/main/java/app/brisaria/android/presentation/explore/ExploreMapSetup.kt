/*
 * Sets up and refreshes the Mapbox map behind the explore screen. The first-time path,
 * ExploreMapSetup.run, waits for the map and applies the style when asked. It then sets gestures
 * and the starting camera, adds a click handler and, once the style is available, applies
 * highlights, marker, tracking and camera. launchExploreMapUpdate repeats the style-dependent
 * steps on later passes but leaves gestures, camera start and click handling alone. In both paths
 * the style change is requested before getStyle, and the remembered Compose state records which
 * style and colorByAge were last applied.
 */
package app.brisaria.android.presentation.explore

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.awaitMap
import app.brisaria.android.presentation.common.orientation.Orientation

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds every input of the first setup as a field, so run needs no arguments. awaitedMapView is
 * the view whose map is awaited and configured, while mapView is only handed to the playground
 * hook.
 */
internal class ExploreMapSetup(
    private val awaitedMapView: MapView,
    private val shouldUpdateStyle: Boolean,
    private val mapStyle: MapStyle,
    private val context: Context,
    private val rememberedStyle: MutableState<MapStyle?>,
    private val rememberedColorByAge: MutableState<Boolean>,
    private val colorByAge: Boolean,
    private val isScrollable: Boolean,
    private val position: LatLng?,
    private val initialZoomLevel: Double,
    private val onTracking: (Boolean) -> Unit,
    private val shouldUpdateZoom: MutableState<Boolean>,
    private val onImageSelected: (String, LatLng) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val mapView: MapView,
    private val screen: AppScreen,
    private val highlightFilters: ImmutableList<HighlightCaptureFilter>,
    private val detailed: Boolean,
    private val selectedSequenceId: String?,
    private val displayMarker: Boolean,
    private val imagePosition: LatLng?,
    private val imageRotation: Float,
    private val marker: Bitmap?,
    private val externalOrientation: Orientation?,
    private val externalLocationTracker: LocationTracker?,
    private val cameraIsHeading: Boolean,
    private val orientation: Orientation,
    private val locationTracker: LocationTracker,
    private val trackingMode: TrackingMode,
) {
    /**
     * Suspends until the MapboxMap of awaitedMapView is ready; every later step needs that map
     * object.
     */
    suspend fun run() {
        val mapboxMap = awaitedMapView.awaitMap()
        if (shouldUpdateStyle) {
            updateMapStyle(mapboxMap, mapStyle, context)
            // Remember the applied style
            rememberedStyle.value = mapStyle
            // The style and colorByAge are stored together and only when a style update ran, so
            // the remembered pair always matches what was last applied.
            rememberedColorByAge.value = colorByAge
        }
        // if Map is scrollable
        mapboxMap.uiSettings.isScrollGesturesEnabled = isScrollable
        // A null position leaves the camera as the map already has it; otherwise the camera jumps,
        // without animation, to that point at initialZoomLevel.
        if (position != null) {
            mapboxMap.cameraPosition =
                CameraPosition.Builder()
                    .target(position)
                    .zoom(initialZoomLevel)
                    .build()
        }
        // Rotate gestures are turned off here regardless of isScrollable, so the map keeps its
        // bearing from user gestures.
        MapBoxUtils.updateDefaultMapSettings(
            mapboxMap,
            MapBoxUtils.MapUiSettings.Builder().setRotateGesturesEnabled(false).build(),
        )
        mapboxMap.addOnMapClickListener(
            // Select the clicked image, or zoom in on a nearby sequence line and search for an image there.
            object : MapboxMap.OnMapClickListener {
                // Every click first reports tracking as off, even when the click then selects
                // nothing.
                override fun onMapClick(point: LatLng): Boolean {
                    onTracking(false)
                    val imageId = MapBoxUtils.getImageIdAtLocation(point, mapboxMap)
                    if (imageId != null) {
                        // The zoom flag is raised before the selection callback, so whoever reacts
                        // to the selection already sees it set.
                        shouldUpdateZoom.value = true
                        onImageSelected(imageId, point)
                    } else if (mapboxMap.cameraPosition.zoom < defaultZoom) {
                        // Only reached when no image was hit and the camera is zoomed out below
                        // defaultZoom; at or above defaultZoom such a click does nothing further.
                        if (MapBoxUtils.hasSequenceLineNearByAtLocation(point, mapboxMap)) {
                            // Animates toward the clicked point at defaultZoom, where images near
                            // a sequence line can be hit-tested.
                            mapboxMap.animateCamera(
                                CameraUpdateFactory.newCameraPosition(
                                    CameraPosition.Builder()
                                        .target(point)
                                        .zoom(defaultZoom)
                                        .build(),
                                ),
                            )
                            // Polls for an image at the clicked point while the camera animates,
                            // because the image may only become queryable after zooming in. Each
                            // query runs on Main, since map queries are done there, and the loop
                            // pauses 200 ms on Default between tries.
                            coroutineScope.launch(Dispatchers.Default) {
                                var startedAt = System.currentTimeMillis()
                                var searchAActivated = false
                                // Gives up after 2000 ms, which is roughly ten tries at the 200 ms
                                // pace below.
                                while (System.currentTimeMillis() - startedAt < 2 * 1000L) {
                                    withContext(Dispatchers.Main) {
                                        if (!searchAActivated) {
                                            searchAActivated = true
                                            // The third argument, true, differs from the direct
                                            // hit test in onMapClick and is only used in this
                                            // retry search.
                                            MapBoxUtils.getImageIdAtLocation(
                                                point,
                                                mapboxMap,
                                                true,
                                            )?.let { imageId ->
                                                // Stop searching once an image was found
                                                startedAt = 0L
                                                // Resetting startedAt to 0 makes the elapsed time
                                                // equal the current epoch time, far above 2000 ms,
                                                // so the loop ends after this pass. For example, a
                                                // hit at about 600 ms stops the search after the
                                                // following delay. The callback gets the original
                                                // click point, and unlike a direct hit the zoom flag
                                                // is not raised.
                                                onImageSelected(imageId, point)
                                            }
                                            searchAActivated = false
                                        }
                                    }
                                    delay(200)
                                }
                            }
                        }
                    }
                    // Returning true marks the click as handled in every branch, including when
                    // nothing was selected.
                    return true
                }
            },
        )
        // The block runs once a style is available, so everything that adds layers or sources
        // waits for the style requested above.
        mapboxMap.getStyle { style ->
            if (PlaygroundManagerImpl.isEnabled()) {
                // The playground hook receives the loaded style only when the playground is
                // enabled and before the app's own layers are adjusted.
                PlaygroundManagerImpl.lifecycle.onStyleLoaded(
                    mapView,
                    mapboxMap,
                    style,
                    screen,
                )
            }
            // Runs in this order: capture highlights, selected sequence, image marker, tracking,
            // then camera. Camera handling comes last so it sees tracking already set up.
            handleHighlight(highlightFilters, style, colorByAge, detailed)
            MapBoxUtils.highlightSelectedSequence(
                style = style,
                selectedSequenceId = selectedSequenceId,
                detailed = detailed,
            )
            setMapMarker(displayMarker, imagePosition, imageRotation, marker, style)
            // Check if an external device tracker is used
            val isInternalOrientation = externalOrientation == null
            // A tracker is started internally only when no external one was passed; an external
            // orientation or location tracker suppresses the matching internal start.
            val isInternalLocationTracker = externalLocationTracker == null
            initTracking(
                mapboxMap = mapboxMap,
                style = style,
                context = context,
                onTracking = onTracking,
                cameraIsHeading = cameraIsHeading,
                orientation = orientation,
                locationTracker = locationTracker,
                trackingMode = trackingMode,
                startOrientation = isInternalOrientation,
                requestLocationUpdates = isInternalLocationTracker,
                screen = screen,
                coroutineScope = coroutineScope,
            )
            // Receives the same position and zoom flag as the click handler uses, so a selection
            // made by a click can affect the camera on the next pass.
            handleCameraPosition(
                mapboxMap,
                position,
                trackingMode,
                shouldUpdateZoom,
                screen,
            )
        }
    }
}

/**
 * ExploreMap's factory launches this once the view is handed out: it runs ExploreMapSetup.
 */
internal suspend fun launchExploreMapSetup(
    awaitedMapView: MapView,
    shouldUpdateStyle: Boolean,
    mapStyle: MapStyle,
    context: Context,
    rememberedStyle: MutableState<MapStyle?>,
    rememberedColorByAge: MutableState<Boolean>,
    colorByAge: Boolean,
    isScrollable: Boolean,
    position: LatLng?,
    initialZoomLevel: Double,
    onTracking: (Boolean) -> Unit,
    shouldUpdateZoom: MutableState<Boolean>,
    onImageSelected: (String, LatLng) -> Unit,
    coroutineScope: CoroutineScope,
    mapView: MapView,
    screen: AppScreen,
    highlightFilters: ImmutableList<HighlightCaptureFilter>,
    detailed: Boolean,
    selectedSequenceId: String?,
    displayMarker: Boolean,
    imagePosition: LatLng?,
    imageRotation: Float,
    marker: Bitmap?,
    externalOrientation: Orientation?,
    externalLocationTracker: LocationTracker?,
    cameraIsHeading: Boolean,
    orientation: Orientation,
    locationTracker: LocationTracker,
    trackingMode: TrackingMode,
) = ExploreMapSetup(
    awaitedMapView, shouldUpdateStyle, mapStyle, context, rememberedStyle, rememberedColorByAge, colorByAge,
    isScrollable, position, initialZoomLevel, onTracking, shouldUpdateZoom, onImageSelected, coroutineScope,
    mapView, screen, highlightFilters, detailed, selectedSequenceId, displayMarker, imagePosition, imageRotation,
    marker, externalOrientation, externalLocationTracker, cameraIsHeading, orientation, locationTracker, trackingMode,
).run()

/**
 * Reapplies changed inputs to an already created map. If mapView is null nothing happens. Unlike
 * the first setup it skips gestures, initial camera and click handling, and starts tracking only
 * when the map's location component is not yet activated.
 */
internal suspend fun launchExploreMapUpdate(
    mapView: MapView?,
    shouldUpdateStyle: Boolean,
    mapStyle: MapStyle,
    context: Context,
    rememberedStyle: MutableState<MapStyle?>,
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
    // mapView?.awaitMap() is null when there is no view, which skips the whole update.
    mapView?.awaitMap()?.let {
        if (shouldUpdateStyle) {
            // Same style step as in run: remembered values change only when a style update is
            // requested.
            updateMapStyle(it, mapStyle = mapStyle, context = context)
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
                markerLocation = imagePosition,
                markerRotation = imageRotation,
                marker = marker,
                style = style
            )
            // Start tracking when none is already running
            if (!it.locationComponent.isLocationComponentActivated) {
                // Check if tracking should be done internal when external tracker are absent
                val shouldTrackOrientationInternally = externalOrientation == null
                // Like in run, internal orientation and location tracking start only when the
                // matching external tracker is absent.
                val shouldTrackPositionInternally = externalLocationTracker == null
                // Guarded by the activation check above, so repeated updates do not set up the
                // location component again once it is running.
                initTracking(
                    mapboxMap = it,
                    style = style,
                    context = context,
                    onTracking = onTracking,
                    cameraIsHeading = cameraIsHeading,
                    orientation = orientation,
                    locationTracker = locationTracker,
                    trackingMode = trackingMode,
                    startOrientation = shouldTrackOrientationInternally,
                    requestLocationUpdates = shouldTrackPositionInternally,
                    screen = screen,
                    coroutineScope = coroutineScope
                )
            }
            // Update Camera Position when it is passed
            handleCameraPosition(
                mapboxMap = it,
                position = position,
                trackingMode = trackingMode,
                shouldUpdateZoom = shouldUpdateZoom,
                screen = screen
            )

        }
    }
}
