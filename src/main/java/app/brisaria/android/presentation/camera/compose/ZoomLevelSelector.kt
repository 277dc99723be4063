/*
 * Turns the view model's zoom selection into a function object, which the zoom switch receives as
 * its callback.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel

internal class ZoomLevelSelector(
    private val viewModel: CameraScreenViewModel,
) : (CameraScreenViewModel.ZoomLevel) -> Unit {
    override fun invoke(it: CameraScreenViewModel.ZoomLevel) {
        viewModel.selectZoomLevel(it)
    }
}
