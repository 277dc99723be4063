/*
 * Stores the offered zoom levels, with the one matching the camera's zoom marked as selected.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.java.asMutable

suspend fun CameraScreenViewModel.cameraZoomUpdated(
    zoomLevels: List<CameraScreenViewModel.ZoomLevel>,
    zoom: Float
) {
    // With no exact float match, the last level is chosen; an empty list throws.
    val selectedZoomLevel = zoomLevels.firstOrNull { it.zoom == zoom } ?: zoomLevels.last()
    zoomLevel.asMutable().value = CameraScreenViewModel.ZoomLevelState(selectedZoomLevel, zoomLevels)
}
