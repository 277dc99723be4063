/*
 * Declares the contract for a camera capture device. Callers open it with an output format,
 * capture settings and a StateListener, then drive preview, single captures and capture sequences.
 * Each image's progress goes to the registered CaptureListeners. Failures and lifecycle steps are
 * reported as enums, and the error codes are mapped from the Camera2 state-callback constants.
 */
package app.brisaria.android.common.device.capture

import android.content.SharedPreferences
import android.hardware.camera2.CameraDevice

import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.camera.Profiler
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.capture.capture.CaptureProperties
import app.brisaria.android.common.device.capture.capture.CaptureSettings
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.presentation.common.orientation.Orientation

interface CaptureDevice {

    /**
     * Reuses the Camera2 StateCallback error codes, which are 1 to 5, and adds its own codes 99 to
     * 103 that do not collide with them, so one Int can carry either kind.
     */
    enum class Error(val code: Int) {
        ERROR_CAMERA_DEVICE(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE),
        ERROR_CAMERA_DISABLED(CameraDevice.StateCallback.ERROR_CAMERA_DISABLED),
        ERROR_CAMERA_IN_USE(CameraDevice.StateCallback.ERROR_CAMERA_IN_USE),
        ERROR_CAMERA_SERVICE(CameraDevice.StateCallback.ERROR_CAMERA_SERVICE),
        ERROR_MAX_CAMERAS_IN_USE(CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE),
        ERROR_OPENING_CAMERA(99),
        ERROR_STARTING_PREVIEW(100),
        ERROR_CAMERA_TIMEOUT(101),
        ERROR_INTERRUPTED(102),
        ERROR_DROPPED(103);

        companion object {
            /**
             * Walks every entry in a linear search. An unknown code throws
             * IllegalArgumentException instead of returning null. For example, getError(3) yields
             * ERROR_CAMERA_DISABLED and getError(7) throws.
             */
            fun getError(code: Int): Error {
                Error.values().forEach {
                    if(code == it.code) return it
                }
                throw IllegalArgumentException("Can't match the error code")
            }
        }
    }

    /**
     * Callbacks that follow one CaptureImage through its capture; onCaptureFailed may receive a
     * null reason text.
     */
    interface CaptureListener {
        fun onCaptureStarted(image: CaptureImage)
        fun onImageAvailable(image: CaptureImage)
        fun onCaptureCompleted(image: CaptureImage)
        fun onCaptureFailed(image: CaptureImage, reason: String?)
    }

    var name: String

    fun addCaptureListener(listener: CaptureListener?)
    fun removeCaptureListener(listener: CaptureListener?)

    fun openCamera(outputFormat: Int, captureSettings: CaptureSettings, listener: StateListener)
    fun close()
    fun readConfiguration(preferences: SharedPreferences)
    fun setZoom(zoom: Float)
    fun setFocusDistance(infinity: Boolean, focusDistance: Float)
    val isFocusDistanceSupported: Boolean
    @Throws(CameraException::class)
    fun startPreview(view: PreviewTextureView?)
    @Throws(CameraException::class)
    fun stopPreview()
    @Throws(CameraException::class)
    fun capture(imageId: String?, reducedImageQuality: Boolean = false): CaptureImage?
    @Throws(CameraException::class)
    fun startSequence(settings: CaptureProperties)
    @Throws(CameraException::class)
    fun stopSequence()
    var state: State
    fun destroy()

    fun wait(image: CaptureImage, state: CaptureState)

    var configuration: Configuration
    val profiler: Profiler
    val orientation: Orientation
    val locationTracker : LocationTracker

    interface StateListener {
        /**
         * reason is a plain Int, which Error.getError can map when it matches one of the Error
         * codes.
         */
        fun onStateChanged(device: CaptureDevice, state: State, reason: Int)
    }

    enum class State {
        NONE,
        CREATED,
        CLOSED,
        OPENING,
        OPENED,
        CAPTURE,
        ERROR,
        DISCONNECTED,
        DESTROYED
    }
}
