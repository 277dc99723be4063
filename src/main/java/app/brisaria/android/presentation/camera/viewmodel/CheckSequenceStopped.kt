/*
 * Emits the screen state to show once a sequence stops: ViewMap if the current state has the map
 * full screen, otherwise ViewCamera.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.presentation.camera.viewmodel.model.State

internal suspend fun CameraScreenViewModel.notifySequenceStopped(currentState: State) {
    screenState.asMutable().emit(
        if (currentState.isFullScreenMap()) {
            State.ViewMap
        } else {
            State.ViewCamera
        }
    )
}
