/*
 * Contract for a capture sequence: start, pause, resume or stop it, take one manual shot, watch
 * its auto-sequence state, and register listeners that are told when a forced capture is saved.
 */
package app.brisaria.android.presentation.camera.viewmodel.sequence

import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import kotlinx.coroutines.flow.StateFlow

interface SequenceCapture {
    fun addListener(listener: SequenceCaptureListener)
    fun removeListener(listener: SequenceCaptureListener)
    val autoSequenceState: StateFlow<CaptureDeviceWrapper.AutoSequenceState>
    fun startCapture(captureListener: CaptureDeviceWrapper.CaptureListener): Boolean
    fun pauseCapture()
    fun resumeCapture()
    fun stopCapture()
    fun manualCapture()

    interface SequenceCaptureListener {
        fun onForceCaptureSaved()
    }
}
