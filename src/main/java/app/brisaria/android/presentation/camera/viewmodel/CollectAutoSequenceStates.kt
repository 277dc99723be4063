/*
 * Forwards the device wrapper's auto-sequence states to the view model; a newer state cancels an
 * unfinished forward.
 */
package app.brisaria.android.presentation.camera.viewmodel

import kotlinx.coroutines.flow.collectLatest

internal suspend fun CameraScreenViewModel.handleCameraOpened() {
    deviceWrapper.autoSequenceState.collectLatest {
        emitAutoSequenceState(it)
    }
}
