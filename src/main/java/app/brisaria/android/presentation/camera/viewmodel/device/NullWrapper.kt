/*
 * Stands in for a capture device where there is none: every command returns without doing
 * anything, the device is null, and the two state flows hold fixed values. Callers can use it like
 * any other wrapper without null checks.
 */
package app.brisaria.android.presentation.camera.viewmodel.device

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NullWrapper : CaptureDeviceWrapper {
    override fun openCamera() = Unit
    override fun startPreview(preview: PreviewTextureView) = Unit
    override fun stopPreview() = Unit
    /**
     * Reports false so a caller that checks the result sees that no sequence started.
     */
    override fun startSequence(captureListener: CaptureDeviceWrapper.CaptureListener): Boolean = false
    override fun stopSequence() = Unit
    override fun manualCapture(captureListener: CaptureDeviceWrapper.CaptureListener) = Unit
    override fun disposeCamera() = Unit
    /**
     * Neither flow is ever updated, so collectors only ever see NONE and OK.
     */
    override val autoSequenceState: StateFlow<CaptureDeviceWrapper.AutoSequenceState> =
        MutableStateFlow(CaptureDeviceWrapper.AutoSequenceState.NONE)
    override val deviceStatus: StateFlow<CaptureDeviceWrapper.DeviceStatus> =
        MutableStateFlow(CaptureDeviceWrapper.DeviceStatus.OK)
    override val device: CaptureDevice? = null
    override fun setCaptureListener(captureListener: CaptureDeviceWrapper.Companion.CaptureImageListener?) = Unit
}
