/*
 * Draws a fixed, non-interactive map centred on one capture's location, with highlight filters
 * applied. A tap anywhere on the map calls the supplied callback with no arguments.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.mapstylebottomsheet.NonInteractiveMapPreview
import kotlinx.collections.immutable.toImmutableList

class CaptureMapPreview(
    private val highlightFilters: List<HighlightCaptureFilter>,
    private val location: LatLng,
    private val mapStyle: MapStyle,
    private val onPreviewedCaptureClicked: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        NonInteractiveMapPreview(
            modifier = Modifier.fillMaxSize(),
            mapStyle = mapStyle,
            position = com.mapbox.mapboxsdk.geometry.LatLng(location.latitude.toDouble(), location.longitude.toDouble()),
            onClick = { onPreviewedCaptureClicked.invoke() },
            zoom = 14.0,
            highlightFilters = highlightFilters.toImmutableList()
        )
    }
}
