/*
 * Hosts a MapLibre map view in Compose and keeps its style, location tracking, camera, position
 * marker and highlight layers in step with the composable's inputs. ExploreMap hands the view over
 * through a factory lambda and pushes later changes through an update lambda. Both lambdas launch
 * coroutines that pass every input to the setup and update routines, which in turn use the helpers
 * below. The remembered style and colour-by-age state and the shouldUpdateZoom flag are shared
 * across these calls, so the routines can tell what changed since the last pass. handleHighlight
 * clears stale highlight layers before it redraws the requested ones, and the orientation and
 * location tracker are stopped on disposal only when this composable created them.
 */
package app.brisaria.android.presentation.explore

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.device.location.BrisariaLocationTracker
import app.brisaria.android.common.device.location.locationPermissionsGranded
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.mapbox.BrisariaCompassEngine
import app.brisaria.android.common.mapbox.BrisariaLocationEngine
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.playground.PlaygroundManager
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.common.mapbox.MapAttribution
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.MapLibreView
import app.brisaria.android.presentation.common.mapbox.WvpsMapBoxUtils
import app.brisaria.android.presentation.common.mapbox.rememberMapViewWithLifecycle
import app.brisaria.android.presentation.common.orientation.BrisariaOrientation
import app.brisaria.android.presentation.common.orientation.Orientation
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialogViewModel
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brisaria.app.R
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Shows the explore map and wires its inputs to it. The factory and update lambdas are remembered
 * on long key lists, so any change to a key rebuilds the lambda and captures the new values.
 * mapView must be non-null by the time the factory runs, because it is force-unwrapped there.
 */
@SuppressLint("MissingPermission")
@Suppress("ParameterNaming", "LongParameterList")
@Composable
fun ExploreMap(
    modifier: Modifier = Modifier,
    position: LatLng?,
    displayMarker: Boolean,
    imagePosition: LatLng?,
    imageRotation: Float,
    mapStyle: MapStyle,
    colorByAge: Boolean = false,
    selectedSequenceId: String?,
    onImageSelected: (sequenceId: String, center: LatLng) -> Unit,
    mapView: MapView? = rememberMapViewWithLifecycle(),
    isScrollable: Boolean = true,
    trackingMode: TrackingMode,
    onTracking: (isTracking: Boolean) -> Unit,
    @SuppressLint("ComposableParamOrder")
    highlightFilters: ImmutableList<HighlightCaptureFilter> =
        listOf(HighlightCaptureFilter.AllCaptures).toImmutableList(),
    mapAttribution: MapAttribution =
        MapAttribution.Builder()
            .alignment(Alignment.BottomStart)
            .build(),
    externalOrientation: Orientation? = null,
    externalLocationTracker: LocationTracker? = null,
    cameraIsHeading: Boolean = false,
    initialZoomLevel: Double = defaultZoom,
    screen: AppScreen = AppScreen.OTHER,
    detailed: Boolean = true,
    mapAttributionDialogViewModel: MapAttributionDialogViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Decoded once per context. It is null when the drawable can't be loaded, and in that case
    // setMapMarker adds no icon image.
    val marker: Bitmap? =
        remember(context) {
            context.getDrawable(R.drawable.ic_current_position)?.toBitmap()
        }
    val coroutineScope = rememberCoroutineScope()

    // Starts as null, so on the first composition shouldUpdateStyle is true whatever mapStyle is.
    val rememberedStyle = remember { mutableStateOf<MapStyle?>(null) }
    // For example, switching colorByAge from false to true while mapStyle stays the same still
    // makes shouldUpdateStyle true, because either mismatch counts.
    val rememberedColorByAge = remember { mutableStateOf(false) }
    val shouldUpdateStyle =
        rememberedStyle.value != mapStyle ||
            rememberedColorByAge.value != colorByAge
    // Starts true only when no position was given on the first composition. Because it is
    // remembered, later position changes don't reset it, while handleCameraPosition clears it once
    // a zoom has been applied.
    val shouldUpdateZoom = remember { mutableStateOf(position == null) }

    // Use provided orientation and tracker or create new ones
    val orientation = externalOrientation ?: remember { BrisariaOrientation(context) }
    val locationTracker = externalLocationTracker ?: remember { BrisariaLocationTracker(context) }

    // The factory ignores its Context parameter and returns the existing mapView instead of
    // creating a view. Listing mapStyle, position and the other inputs as keys ensures the lambda
    // never holds stale values.
    val factory =
        remember(
            mapView,
            coroutineScope,
            shouldUpdateStyle,
            mapStyle,
            context,
            rememberedStyle,
            rememberedColorByAge,
            colorByAge,
            isScrollable,
            position,
            initialZoomLevel,
            onTracking,
            shouldUpdateZoom,
            onImageSelected,
            screen,
            highlightFilters,
            detailed,
            selectedSequenceId,
            displayMarker,
            imagePosition,
            imageRotation,
            marker,
            externalOrientation,
            externalLocationTracker,
            cameraIsHeading,
            orientation,
            locationTracker,
            trackingMode,
        ) {
            { _: Context ->
                val mapAwaited = mapView!!
                // Clears the view's own background colour, so only the map content is drawn.
                mapAwaited.setBackgroundColor(Color.Transparent.toArgb())

                // Setup runs asynchronously, and the factory returns the view at once without
                // waiting for it. The same view is passed in both view positions.
                coroutineScope.launch {
                    launchExploreMapSetup(
                        mapAwaited,
                        shouldUpdateStyle,
                        mapStyle,
                        context,
                        rememberedStyle,
                        rememberedColorByAge,
                        colorByAge,
                        isScrollable,
                        position,
                        initialZoomLevel,
                        onTracking,
                        shouldUpdateZoom,
                        onImageSelected,
                        coroutineScope,
                        mapAwaited,
                        screen,
                        highlightFilters,
                        detailed,
                        selectedSequenceId,
                        displayMarker,
                        imagePosition,
                        imageRotation,
                        marker,
                        externalOrientation,
                        externalLocationTracker,
                        cameraIsHeading,
                        orientation,
                        locationTracker,
                        trackingMode,
                    )
                }

                // Returned to MapLibreView as the view to host.
                mapAwaited
            }
        }
    // The lambda ignores the MapView it is given and works with the captured mapView, which is not
    // unwrapped here.
    val update: (MapView) -> Unit =
        remember(
            mapView,
            coroutineScope,
            shouldUpdateStyle,
            mapStyle,
            context,
            rememberedStyle,
            rememberedColorByAge,
            colorByAge,
            highlightFilters,
            detailed,
            selectedSequenceId,
            displayMarker,
            imagePosition,
            imageRotation,
            marker,
            externalOrientation,
            externalLocationTracker,
            onTracking,
            cameraIsHeading,
            orientation,
            locationTracker,
            trackingMode,
            screen,
            position,
            shouldUpdateZoom,
        ) {
            { _: MapView ->
                coroutineScope.launch {
                    // Forwards the current inputs together with the shared remembered state
                    // objects, so the update routine can compare and reset them.
                    launchExploreMapUpdate(
                        mapView,
                        shouldUpdateStyle,
                        mapStyle,
                        context,
                        rememberedStyle,
                        rememberedColorByAge,
                        colorByAge,
                        highlightFilters,
                        detailed,
                        selectedSequenceId,
                        displayMarker,
                        imagePosition,
                        imageRotation,
                        marker,
                        externalOrientation,
                        externalLocationTracker,
                        onTracking,
                        cameraIsHeading,
                        orientation,
                        locationTracker,
                        trackingMode,
                        screen,
                        coroutineScope,
                        position,
                        shouldUpdateZoom,
                    )
                }
            }
        }
    // Hosts the view alongside the attribution overlay, which is driven by the dialog view model.
    MapLibreView(
        factory = factory,
        viewModel = mapAttributionDialogViewModel,
        mapAttribution = mapAttribution,
        mapStyle = mapStyle,
        modifier = modifier,
        update = update,
    )
    // Runs when externalOrientation changes or the composable leaves. An orientation supplied by
    // the caller is left running, because only an internally created one is stopped.
    DisposableEffect(externalOrientation) {
        onDispose {
            if (externalOrientation == null) {
                orientation.stopOrientation()
            }
        }
    }
    // Same rule for the tracker: only a tracker created here is stopped. The call's return value
    // is deliberately ignored.
    DisposableEffect(externalLocationTracker) {
        onDispose {
            if (externalLocationTracker == null) {
                @Suppress("ReturnValueIgnored")
                locationTracker.stopUpdates()
            }
        }
    }
}

/**
 * Loads the style through MapBoxUtils. In the style-loaded callback, it activates and enables the
 * built-in location component with default options, but only if coarse location permission is
 * granted. Without permission the style still loads but shows no location indicator.
 */
internal fun updateMapStyle(
    mapboxMap: MapboxMap,
    mapStyle: MapStyle,
    context: Context,
) {
    MapBoxUtils.setMapStyle(mapboxMap, mapStyle) { style ->
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationComponent = mapboxMap.locationComponent

            val locationComponentActivationOptions =
                LocationComponentActivationOptions
                    .builder(context, style)
                    .build()
            // Activation must come before the enabled flag is set, because the component can't be
            // used until it has been activated.
            locationComponent.activateLocationComponent(locationComponentActivationOptions)
            locationComponent.isLocationComponentEnabled = true
        }
    }
}

@SuppressLint("MissingPermission")
fun setMapMarker(
    displayMarker: Boolean,
    markerLocation: LatLng?,
    markerRotation: Float,
    marker: Bitmap?,
    style: Style,
) {
    // A latitude of exactly 0.0 counts as no location. For example, LatLng(0.0, 12.5) hides the
    // marker. The else branch removes only the icon image, leaving any marker layer and source in
    // the style.
    if (displayMarker &&
        markerLocation != null &&
        markerLocation.latitude != 0.0
    ) {
        // The image is registered before the layer that references it by name.
        addIconAsSourceToMap(marker, style)
        drawImagePositionLayer(style, markerLocation, markerRotation)
    } else {
        removeIconAsSourceToMap(style)
    }
}

/**
 * Replaces any previous marker layer and source, so repeated calls leave a single marker at the
 * latest location.
 */
private fun drawImagePositionLayer(
    style: Style,
    markerLocation: LatLng,
    markerRotation: Float,
) {
    // The layer goes first because it reads from the source, and a source still used by a layer
    // can't be removed.
    if (style.getLayer(CURRENT_POS_LAYER) != null) {
        style.removeLayer(CURRENT_POS_LAYER)
    }

    if (style.getSource(CURRENT_POS) != null) {
        style.removeSource(CURRENT_POS)
    }

    // GeoJSON points take longitude before latitude, which is the reverse of LatLng's order.
    val geoJsonSource =
        GeoJsonSource(
            CURRENT_POS,
            Feature.fromGeometry(
                Point.fromLngLat(
                    markerLocation.longitude,
                    markerLocation.latitude,
                ),
            ),
        )

    style.addSource(geoJsonSource)

    // Reads the CURRENT_POS source and draws the icon registered as CURRENT_POSITION_ICON, rotated
    // by markerRotation degrees.
    val symbolLayer = SymbolLayer((CURRENT_POS_LAYER), CURRENT_POS)

    symbolLayer.withProperties(
        PropertyFactory.iconImage(CURRENT_POSITION_ICON),
        PropertyFactory.iconRotate(markerRotation),
    )

    // Added with no anchor layer, so it goes on top of the existing layers.
    style.addLayer(symbolLayer)
}

/**
 * A null marker adds nothing. A failure to add the image is logged as a warning instead of being
 * thrown, so the marker update doesn't stop the caller.
 */
private fun addIconAsSourceToMap(
    marker: Bitmap?,
    style: Style,
) {
    marker?.let {
        try {
            style.addImage(
                CURRENT_POSITION_ICON,
                it,
            )
        } catch (exception: IllegalStateException) {
            BrisariaLogger.w(TAG, "can't add icon to Map", exception)
        }
    }
}

/**
 * Removal failures are logged the same way, without rethrowing.
 */
private fun removeIconAsSourceToMap(style: Style) {
    try {
        style.removeImage(
            CURRENT_POSITION_ICON,
        )
    } catch (exception: IllegalStateException) {
        BrisariaLogger.w(TAG, "can't remove icon to Map", exception)
    }
}

/**
 * Does nothing unless location permissions are granted. Otherwise it enables the map's location
 * component, fed by the given tracker and orientation, in the camera mode that matches
 * trackingMode, and then optionally starts orientation and location updates.
 */
@SuppressLint("MissingPermission")
internal fun initTracking(
    mapboxMap: MapboxMap,
    style: Style,
    context: Context,
    onTracking: (isTracking: Boolean) -> Unit,
    cameraIsHeading: Boolean,
    orientation: Orientation,
    locationTracker: LocationTracker,
    trackingMode: TrackingMode,
    startOrientation: Boolean = true,
    requestLocationUpdates: Boolean = true,
    screen: AppScreen,
    coroutineScope: CoroutineScope,
) {
    if (locationPermissionsGranded(context)) {
        // This mapping is duplicated in handleCameraPosition, so both copies must change together.
        val cameraMode =
            when (trackingMode) {
                TrackingMode.TRACK_WITH_COURSE -> CameraMode.TRACKING_GPS
                TrackingMode.TRACK -> CameraMode.TRACKING
                TrackingMode.TRACK_WITH_NORTH -> CameraMode.TRACKING_GPS_NORTH
                TrackingMode.TRACK_WITH_ORIENTATION -> CameraMode.TRACKING_COMPASS
                TrackingMode.NONE -> CameraMode.NONE
            }
        // The engines adapt locationTracker and orientation to the map. The compass engine runs in
        // the application-wide scope. Options come from the playground lifecycle for this screen
        // when the playground is enabled, and otherwise from the defaults.
        val locationComponent =
            MapBoxUtils.enableLocationComponent(
                style,
                mapboxMap,
                context,
                BrisariaLocationEngine(locationTracker),
                BrisariaCompassEngine(
                    context,
                    cameraIsHeading,
                    orientation,
                    BrisariaApplication.applicationScope,
                ),
                PlaygroundManagerImpl
                    .takeIf { it.isEnabled() }
                    ?.lifecycle
                    ?.createLocationBuildingOptions(screen)
                    ?: LocationComponentOptions.builder(context).build(),
                cameraMode,
            )
        // Hands the newly enabled component to the playground so it can act on it for this screen.
        if (PlaygroundManagerImpl.isEnabled()) {
            PlaygroundManagerImpl.lifecycle.onLocationComponentEnabled(
                locationComponent,
                screen,
                coroutineScope,
            )
        }

        // When tracking is dismissed, for example by the user dragging the map, the caller learns
        // of it through onTracking(false). Mode changes reported by onCameraTrackingChanged are
        // ignored.
        mapboxMap.locationComponent.addOnCameraTrackingChangedListener(
            object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingChanged(currentMode: Int) {
                }

                override fun onCameraTrackingDismissed() {
                    onTracking(false)
                }
            },
        )
        // Both flags default to true. A caller can pass false to skip starting orientation or
        // location updates.
        if (startOrientation) {
            orientation.startOrientation()
        }
        if (requestLocationUpdates) {
            locationTracker.requestUpdates()
        }
    }
}

/**
 * Applies trackingMode to the camera once the location component is active. In a tracking mode, it
 * may zoom in before handing the camera to the component. In NONE, it stops tracking and animates
 * to position if one is given.
 */
internal fun handleCameraPosition(
    mapboxMap: MapboxMap,
    position: LatLng?,
    trackingMode: TrackingMode,
    shouldUpdateZoom: MutableState<Boolean>,
    screen: AppScreen,
) {
    val cameraMode =
        when (trackingMode) {
            TrackingMode.TRACK_WITH_COURSE -> CameraMode.TRACKING_GPS
            TrackingMode.TRACK -> CameraMode.TRACKING
            TrackingMode.TRACK_WITH_NORTH -> CameraMode.TRACKING_GPS_NORTH
            TrackingMode.TRACK_WITH_ORIENTATION -> CameraMode.TRACKING_COMPASS
            TrackingMode.NONE -> CameraMode.NONE
        }
    // Nothing happens until the component has been activated, for example before permission is
    // granted or before initTracking has run.
    if (mapboxMap.locationComponent.isLocationComponentActivated) {
        if (trackingMode != TrackingMode.NONE) {
            if (mapboxMap.locationComponent.cameraMode != cameraMode) {
                // Switching into a different tracking mode forces a zoom-in only when the map is
                // zoomed out past defaultZoom.
                if (defaultZoom > mapboxMap.cameraPosition.zoom) {
                    shouldUpdateZoom.value = true
                }
            }
            if (shouldUpdateZoom.value) {
                shouldUpdateZoom.value = false
                // Never zooms out. With defaultZoom 14.1, a current zoom of 11 becomes 14.1, while
                // a zoom of 16 stays 16.
                val zoom = max(defaultZoom, mapboxMap.cameraPosition.zoom)
                // Only the zoom is set here. The tracking camera mode applied next places the
                // camera on the location.
                mapboxMap.cameraPosition =
                    CameraPosition
                        .Builder()
                        .zoom(zoom)
                        .build()
            }
            mapboxMap.locationComponent.cameraMode = cameraMode
            // The compass button is hidden whenever a tracking mode is applied.
            mapboxMap.uiSettings.isCompassEnabled = false
            if (PlaygroundManagerImpl.isEnabled()) {
                PlaygroundManagerImpl.lifecycle.onLocationComponentUpdated(
                    mapboxMap.locationComponent,
                    screen,
                )
            }
        } else {
            // Switching to NONE stops the component from moving the camera, so the animation below
            // isn't overridden.
            mapboxMap.locationComponent.cameraMode = cameraMode
            if (position != null) {
                // With the flag set and defaultZoom 14.1, a zoom of 9 animates to 14.1. With the
                // flag clear, the current zoom is kept.
                val zoom =
                    if (shouldUpdateZoom.value) {
                        max(
                            defaultZoom,
                            mapboxMap.cameraPosition.zoom,
                        )
                    } else {
                        mapboxMap.cameraPosition.zoom
                    }
                // Cleared only when there is a position to move to, so a pending zoom-in survives
                // calls made without a position.
                shouldUpdateZoom.value = false

                mapboxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition
                            .Builder()
                            .target(position)
                            .zoom(zoom)
                            .build(),
                    ),
                )
            }
        }
    }
}

/**
 * A top-level value evaluated once, when the file's top-level values are initialised. Later
 * changes to the WVPS feature don't affect it.
 */
internal val defaultZoom: Double =
    if (PlaygroundManagerImpl.features[PlaygroundManager.Companion.Feature.WVPS]?.available == true) {
        18.0
    } else {
        14.1
    }

/**
 * Layer id that drawImagePositionLayer looks up to replace the previous marker layer.
 */
private const val CURRENT_POS_LAYER: String = "current_pos_layer"

/**
 * Source id for the marker point, also referenced by the marker layer.
 */
private const val CURRENT_POS: String = "current_pos"

private const val IMAGE_LAYER_LOAD_WAIT_TIME: Long = 2000
private const val IMAGE_LAYER_LOAD_WAIT_TIME_DELAY: Long =
    200 // 200ms is much less than the IMAGE_LAYER_LOAD_WAIT_TIME
/**
 * Image name shared by addImage, removeImage and the layer's iconImage property, so all three must
 * match.
 */
private const val CURRENT_POSITION_ICON = "current_position_icon"

/**
 * Clears layers no longer needed and then draws each filter in list order. With an empty list,
 * every removable highlight is cleared and nothing new is drawn.
 */
fun handleHighlight(
    highlightFilter: List<HighlightCaptureFilter>,
    style: Style,
    colorByAge: Boolean,
    detailed: Boolean,
) {
    clearNotUsedFilters(highlightFilter, style)

    for (filter in highlightFilter) {
        when (filter) {
            is HighlightCaptureFilter.AllCaptures -> {
                // Draws the full Brisaria layer set, in the colour-by-age variant when colorByAge
                // is set.
                MapBoxUtils.addBrisariaLayers(style, colorByAge = colorByAge, detailed = detailed)
            }

            is HighlightCaptureFilter.BlockedAddresses -> {
                MapBoxUtils.addRestrictedAreaLayers(
                    style,
                    filter.color,
                )

                // Each area point is converted with its longitude first.
                val pointList = filter.areas.map { Point.fromLngLat(it.longitude, it.latitude) }

                MapBoxUtils.drawRestrictedArea(
                    style,
                    pointList,
                )
            }

            is HighlightCaptureFilter.LocalCaptureFilter -> {
                // Uses the fixed local-captures id. The capture ids and their features both come
                // from filter.captures.
                MapBoxUtils.highlightLocalSequence(
                    MAP_FILTER_ID_LOCAL_CAPTURES,
                    style,
                    filter.captures.map { it.id },
                    MapBoxUtils.convertToFeatureCollection(filter.captures),
                    filter.color,
                )
            }

            is HighlightCaptureFilter.LocationFilter -> {
                // Each filter supplies its own id, colour, line thickness and circle radius.
                MapBoxUtils.drawOnDeviceSequences(
                    filter.id,
                    filter.locations,
                    style,
                    filter.color,
                    filter.lineThickness,
                    filter.circleRadius,
                )
            }

            is HighlightCaptureFilter.OnlyEdges -> {
                // Draws only the connection and area-overview layers of the Brisaria set.
                MapBoxUtils.addBrisariaLayers(
                    style,
                    setOf(
                        MapBoxUtils.BrisariaLayer.CONNECTION,
                        MapBoxUtils.BrisariaLayer.AREA_OVERVIEW,
                    ),
                    colorByAge,
                    detailed,
                )
            }

            is HighlightCaptureFilter.UserFilter -> {
                MapBoxUtils.highlightUserSequence(
                    style,
                    filter.id,
                    colorByAge,
                    filter.color,
                    detailed,
                )
            }

            is HighlightCaptureFilter.WvpsFilter -> {
                // The same WVPS results are converted twice: once into points and once into lines.
                WvpsMapBoxUtils.highlightWvpsResult(
                    style,
                    WvpsMapBoxUtils.convertWvpsResultsToPoint(filter.wvpsResults),
                    WvpsMapBoxUtils.convertWvpsResultsToLines(filter.wvpsResults),
                )
            }
        }
    }
}

/**
 * Removes the user-sequence, local-sequence and WVPS highlights on every call. handleHighlight
 * then redraws whichever of them the filters still request.
 */
private fun clearNotUsedFilters(
    highlightFilters: List<HighlightCaptureFilter>,
    style: Style,
) {
    MapBoxUtils.removeHighlightUserSequence(
        style,
    )
    MapBoxUtils.removeHighlightLocalSequence(style)
    // Restricted-area and Brisaria layers are removed only when no remaining filter draws them,
    // so they are kept across updates.
    if (highlightFilters.none { it is HighlightCaptureFilter.BlockedAddresses }) {
        MapBoxUtils.removeRestrictedAreaLayers(
            style,
        )
    }
    // Both the standard and the colour-by-age Brisaria layers are removed, because either variant
    // may be on the map.
    if (highlightFilters.none { it is HighlightCaptureFilter.AllCaptures || it is HighlightCaptureFilter.OnlyEdges }) {
        MapBoxUtils.removeBrisariaLayers(
            style,
        )
        MapBoxUtils.removeBrisariaColorByAgeLayers(
            style,
        )
    }
    WvpsMapBoxUtils.removeWvpsLayers(
        style,
    )
}

private const val MAP_FILTER_ID_ALL_CAPTURES = "all_captures"
/**
 * Id passed to highlightLocalSequence for LocalCaptureFilter.
 */
private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"
private const val MAP_FILTER_ID_BRISARIA_EDGES = "all_captures_only_edges"
private const val MAP_FILTER_ID_BLOCKED_ADDRESSES = "blocked_addresses"
/**
 * Log tag used for the icon add and remove warnings.
 */
private const val TAG = "ExploreMapCompose"
