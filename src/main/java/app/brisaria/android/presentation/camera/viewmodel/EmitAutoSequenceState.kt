/*
 * Publishes a device auto-sequence state on the view model's autoSequenceState flow, which is
 * written through its asMutable view.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper

internal suspend fun CameraScreenViewModel.emitAutoSequenceState(
    sequenceState: CaptureDeviceWrapper.AutoSequenceState
) {
    autoSequenceState.asMutable().emit(
        sequenceState
    )
}
