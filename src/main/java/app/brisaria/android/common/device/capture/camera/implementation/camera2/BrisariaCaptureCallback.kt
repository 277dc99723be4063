/*
 * Each of the four camera2 capture callbacks forwards to Camera2CaptureDevice. The session
 * argument is dropped every time, and only the request, timestamp, partial result, total result or
 * failure that the device method takes is passed on.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Hands the still-capture events of a session on to the device.
 */
class BrisariaCaptureCallback(private val device: Camera2CaptureDevice) : CameraCaptureSession.CaptureCallback() {

    /**
     * The frame number is dropped, so the device sees only the request and its sensor timestamp.
     */
    override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
        device.captureStarted(request, timestamp)
    }

    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
        // Only the partial result is passed; the device gets no request with it.
        device.captureProgressed(partialResult)
    }

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        device.captureCompleted(request, result)
    }

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
        device.captureFailed(request, failure)
    }
}
