package app.brisaria.android.presentation.capture

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaLoadingRectangle
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Item content for the location preview item.
 *
 * Shows a loading placeholder until the first image of the capture has a location,
 * then the preview map centred on that location.
 */
internal class LocalCaptureDetailsItemContent(
    private val uiState: LocalCaptureDetailsViewModel.CaptureDetailsUiState,
    private val onNavigateToMap: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // getOrNull(0) yields null when there is no capture, no image list or an empty list. All
        // three cases show the loading placeholder rather than throwing.
        val image = uiState.editableCapture?.images?.getOrNull(0)
        val latLng = image?.let { mlyImage ->
            LatLng(mlyImage.latitude, mlyImage.longitude)
        }
        if (latLng == null) {
            BrisariaLoadingRectangle(
                modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                height = 182.dp,
                cornerRadius = 12.dp,
            )
        } else {
            // The map is centred on the first image but receives the whole image list.
            PreviewMap(
                latLng,
                uiState.mapStyle,
                uiState.images,
                onNavigateToMap,
            )
        }
    }
}
