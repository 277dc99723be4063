/*
 * Toggles between camera and map views on an overlay tap and keeps the capture mode, so
 * ViewCaptureCamera becomes ViewCaptureMap.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.presentation.camera.viewmodel.model.State

internal suspend fun CameraScreenViewModel.handleStateOverlayClick(currentState: State) {
    // Setup and no-device states return before anything is emitted; because this when is an
    // expression without an else, each new State needs a branch here.
    when (currentState) {
        is State.Empty,
        is State.NoDeviceAvailableState,
        is State.DeviceAvailable -> {
            //ignore
            return
        }

        is State.ViewCamera -> State.ViewMap
        is State.ViewMap -> State.ViewCamera
        is State.ViewCaptureCamera -> State.ViewCaptureMap
        is State.ViewCaptureMap -> State.ViewCaptureCamera
        State.ViewManualCaptureCamera -> State.ViewManualCaptureMap
        State.ViewManualCaptureMap -> State.ViewManualCaptureCamera
    }.also {
        screenState.asMutable().emit(it)
    }
}
