/*
 * Declares how the camera screen drives a capture device: opening and disposing the camera, the
 * preview, sequences, manual captures and a listener for captured images. Device health and
 * auto-sequence progress are exposed as state flows. wrapDevice returns NullWrapper for a null
 * device and CaptureDeviceWrapperImpl otherwise, so callers always get a wrapper. Both nested
 * enums merge reasons by priority, where the lower number wins.
 */
package app.brisaria.android.presentation.camera.viewmodel.device

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.capture.CaptureImage
import kotlinx.coroutines.flow.StateFlow

interface CaptureDeviceWrapper {
    val device: CaptureDevice?

    fun openCamera()
    fun disposeCamera()

    fun startPreview(preview: PreviewTextureView)

    /** Throws [CameraException] */
    @Throws(CameraException::class)
    fun stopPreview()

    fun startSequence(captureListener: CaptureListener): Boolean
    fun stopSequence()
    fun manualCapture(captureListener: CaptureListener)

    val deviceStatus: StateFlow<DeviceStatus>
    val autoSequenceState: StateFlow<AutoSequenceState>

    fun setCaptureListener(captureImageListener: CaptureImageListener?)

    /**
     * With a lower priority winning, NO_SPACE.selectByPriority(GPS) keeps NO_SPACE and
     * GPS.selectByPriority(NO_SPACE) returns NO_SPACE. On a tie the receiver is kept.
     */
    enum class AutoSequenceState(private val priority: Int) {
        NO_SPACE(1),
        GPS(2),
        GEOFENCE(4),
        IN_PROGRESS(Int.MAX_VALUE - 1),
        NONE(Int.MAX_VALUE);

        fun selectByPriority(anotherReason: AutoSequenceState): AutoSequenceState {
            return if (anotherReason.priority < priority) {
                anotherReason
            } else {
                this
            }
        }

        // Only NO_SPACE, GPS and GEOFENCE count as paused. IN_PROGRESS is started but not paused.
        fun isPaused(): Boolean = this != NONE && this != IN_PROGRESS
        val isStarted: Boolean get() = this != NONE
    }

    /**
     * TILT outranks INCLINATION, and both outrank OK, so merging any problem with OK gives the
     * problem.
     */
    enum class DeviceStatus(private val priority: Int) {
        TILT(1),
        INCLINATION(2),
        OK(Int.MAX_VALUE);

        fun selectByPriority(anotherStatus: DeviceStatus): DeviceStatus {
            return if (anotherStatus.priority < priority) {
                anotherStatus
            } else {
                this
            }
        }
    }

    companion object {
        fun wrapDevice(captureDevice: CaptureDevice?): CaptureDeviceWrapper {
            return if (captureDevice == null) NullWrapper
            else CaptureDeviceWrapperImpl(captureDevice)
        }

        /**
         * Every callback is empty by default, so subclasses override only the events they need.
         */
        abstract class CaptureImageListener {
            open fun onCaptureReady(image: CaptureImage) {}
            open fun onCaptureFailed() {}
            open fun onForceCaptureSaved() {}
        }
    }

    interface CaptureListener {
        fun onCaptureDone(captureId: String, imageCount: Int)
    }
}
