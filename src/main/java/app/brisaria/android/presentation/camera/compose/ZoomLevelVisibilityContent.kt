/*
 * Draws the zoom level switch inside an animated visibility scope, only while the viewfinder is
 * full screen, and routes selections to the view model.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State

internal class ZoomLevelVisibilityContent(
    private val captureScreenState: State,
    private val zoomLevelState: CameraScreenViewModel.ZoomLevelState,
    private val viewModel: CameraScreenViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        if (captureScreenState.isFullScreenViewFinder()) {
            val onZoomLevelSelected: (CameraScreenViewModel.ZoomLevel) -> Unit =
                remember(viewModel) { ZoomLevelSelector(viewModel) }
            CameraZoomSwitch(
                zoomLevelState = zoomLevelState,
                selectZoomLevel = onZoomLevelSelected,
            )
        }
    }
}
