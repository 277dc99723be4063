/*
 * Applies the selected zoom factor to the capture device; any null along the way skips it.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.device.capture.CaptureDevice

suspend fun zoomLevelUpdated(
    device: CaptureDevice,
    zoomLevelState: CameraScreenViewModel.ZoomLevelState?
) {
    zoomLevelState?.selectedZoomLevel?.zoom?.let { device.setZoom(it) }
}
