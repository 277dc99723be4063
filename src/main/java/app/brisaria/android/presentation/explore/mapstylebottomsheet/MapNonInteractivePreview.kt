/*
 * Shows a map preview that cannot be panned or zoomed, centred on a position, with highlight
 * layers drawn and taps reported through onClick. The factory sets up the remembered MapView: it
 * swallows touches, turns off map gestures, sets the camera and draws highlights on the current
 * style. The update lambda recentres the camera, keeping its current zoom, then applies mapStyle
 * and draws the highlights again on that style. Both lambdas wait for the map in coroutines, so
 * their map work finishes after they return.
 */
package app.brisaria.android.presentation.explore.mapstylebottomsheet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.common.mapbox.MapAttribution
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.MapLibreView
import app.brisaria.android.presentation.common.mapbox.awaitMap
import app.brisaria.android.presentation.common.mapbox.rememberMapViewWithLifecycle
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialogViewModel
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.handleHighlight
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch

/**
 * Fallback camera values, used when the caller passes no zoom or position.
 */
private const val DEFAULT_ZOOM = 11.0
private val defaultLocation = LatLng(40.7089988, -74.004798)

@Composable
fun NonInteractiveMapPreview(
    modifier: Modifier = Modifier,
    mapStyle: MapStyle,
    position: LatLng = defaultLocation,
    zoom: Double = DEFAULT_ZOOM,
    highlightedSequenceId: String? = null,
    highlightFilters: ImmutableList<HighlightCaptureFilter> = emptyList<HighlightCaptureFilter>().toImmutableList(),
    showAttribution: Boolean = true,
    onClick: () -> Unit = {},
    detailed: Boolean = true,
    mapAttributionDialogViewModel: MapAttributionDialogViewModel = viewModel(),
) {
    // This scope belongs to the composition, so pending awaitMap calls are cancelled when the
    // preview leaves it.
    val coroutineScope = rememberCoroutineScope()
    // The factory returns this remembered instance instead of creating a new MapView.
    val mapView = rememberMapViewWithLifecycle()
    // Rebuilt on every recomposition; only the visibility flag is set.
    val mapAttribution = MapAttribution.Builder()
        .showAttribution(showAttribution)
        .build()

    val factory: (context: Context) -> MapView = {
        val gestureDetector = GestureDetectorCompat(it, ClickGestureListener(onClick))
        mapView.apply {
            // Consume every touch so the map stays static; only clicks are detected
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                true
            }

            setBackgroundColor(Color.Transparent.toArgb())

            coroutineScope.launch {
                // Suspends until the map is ready, so the camera and highlights are applied only
                // after the factory has already returned the view.
                val mapboxMap = mapView.awaitMap()
                MapBoxUtils.updateDefaultMapSettings(mapboxMap)
                mapboxMap.cameraPosition = CameraPosition.Builder()
                    .target(position)
                    .zoom(zoom)
                    .build()

                // Turns off the map's own gestures, alongside the touch listener that consumes
                // events.
                mapboxMap.uiSettings.setAllGesturesEnabled(false)
                // highlightFilters and highlightedSequenceId are the values captured when the
                // factory ran.
                mapboxMap.getStyle { style ->
                    handleHighlight(
                        highlightFilters,
                        style,
                        colorByAge = false,
                        detailed = detailed
                    )

                    // With a null id, only the capture filters are highlighted.
                    if (highlightedSequenceId != null) {
                        MapBoxUtils.highlightSelectedSequence(
                            style,
                            selectedSequenceId = highlightedSequenceId
                        )
                    }
                }
            }
        }
    }

    val update: (view: MapView) -> Unit = {
        coroutineScope.launch {
            val mapboxMap = mapView.awaitMap()
            // The zoom comes from the live camera, not from the zoom parameter, so zoom only takes
            // effect in the factory. For example, if a later call passes 14 after a first call
            // with 11, the camera stays at 11.
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(position)
                .zoom(mapboxMap.cameraPosition.zoom)
                .build()

            // Highlights are drawn again in this callback, on the style that was just applied.
            MapBoxUtils.setMapStyle(
                mapboxMap,
                mapStyle
            ) { style ->
                handleHighlight(
                    highlightFilters,
                    style,
                    colorByAge = false,
                    detailed = detailed
                )

                if (highlightedSequenceId != null) {
                    MapBoxUtils.highlightSelectedSequence(
                        style,
                        selectedSequenceId = highlightedSequenceId
                    )
                }
            }

        }
    }

    MapLibreView(
        factory,
        mapAttributionDialogViewModel,
        mapAttribution,
        mapStyle,
        modifier,
        update
    )
}
