/*
 * Capture callback that overrides nothing, so base-class defaults apply.
 */
package app.brisaria.android.common.device.capture.camera

import android.hardware.camera2.CameraCaptureSession

class PreviewListener : CameraCaptureSession.CaptureCallback() {
}
