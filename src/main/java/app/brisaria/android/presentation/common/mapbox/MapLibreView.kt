/*
 * Hosts a caller-built Android map view inside a Compose Box, with an attribution dialog and an
 * optional attribution label over it. The factory builds the view once and passes it straight to
 * onMapViewCreated, while update runs on later recompositions; the label's more-info tap calls
 * show on the same view model the dialog receives.
 */
package app.brisaria.android.presentation.common.mapbox

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.viewinterop.NoOpUpdate
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialog
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialogViewModel

@Composable
@UiComposable
fun <T: View> MapLibreView(
    factory: (Context) -> T,
    viewModel: MapAttributionDialogViewModel = viewModel(),
    mapAttribution: MapAttribution = MapAttribution.Builder().build(),
    mapStyle: MapStyle,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = NoOpUpdate,
    onMapViewCreated: (T) -> Unit = {},
) {
    // The modifier parameter goes to the AndroidView, so this Box gets a plain Modifier and the
    // label aligns within the Box's own bounds.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        MapAttributionDialog(mapAttributionViewModel = viewModel)
        // With a no-op onRelease, releasing the view runs no extra cleanup here.
        AndroidView(factory = { factory(it).also(onMapViewCreated) }, modifier = modifier, onRelease = NoOpUpdate, update = update)
        if (mapAttribution.showAttribution) {
            // The click lambda is remembered with viewModel as its key, so the same instance is
            // kept until the view model changes.
            MapAttributionLabel(
                modifier = Modifier
                    .padding(14.dp)
                    .align(mapAttribution.alignment),
                mapStyle = mapStyle,
                esriLabelOnRight = mapAttribution.esriLabelOnTheRight,
                onMoreInfoClicked = remember(viewModel) {
                    { viewModel.show() }
                }
            )
        }
    }
}
