/*
 * Models the camera screen's mode as singleton states and derives flags from them: whether a
 * device is ready, whether a capture is running and which kind, and whether the map fills the
 * screen.
 */
package app.brisaria.android.presentation.camera.viewmodel.model

sealed class State {
    object Empty : State()
    object NoDeviceAvailableState : State()
    object DeviceAvailable : State()
    object ViewCamera : State()
    object ViewMap : State()
    object ViewCaptureMap : State()
    object ViewCaptureCamera : State()
    object ViewManualCaptureCamera : State()
    object ViewManualCaptureMap : State()

    /**
     * DeviceAvailable and all view states count as initialized.
     */
    fun isInitialized(): Boolean =
        this !is Empty && this !is NoDeviceAvailableState

    fun isInCapture(): Boolean =
        this is ViewCaptureCamera || this is ViewCaptureMap

    fun isInManualCapture(): Boolean =
        this is ViewManualCaptureCamera || this is ViewManualCaptureMap

    fun isInAnyCapture(): Boolean =
        isInManualCapture() || isInCapture()

    fun isFullScreenMap(): Boolean =
        this is ViewMap || this is ViewCaptureMap || this is ViewManualCaptureMap

    /**
     * Any state that is not a map state counts, including DeviceAvailable and Empty.
     */
    fun isFullScreenViewFinder(): Boolean =
        !isFullScreenMap()

    /**
     * Gives the bare object name, such as "ViewMap", for readable logs.
     */
    override fun toString(): String {
        return javaClass.simpleName
    }
}
