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
     * Empty and NoDeviceAvailableState are the only states that count as uninitialized.
     */
    val isInitialized: Boolean
        get() = this !is Empty && this !is NoDeviceAvailableState

    val isInCapture: Boolean
        get() = this is ViewCaptureCamera || this is ViewCaptureMap

    val isInManualCapture: Boolean
        get() = this is ViewManualCaptureCamera || this is ViewManualCaptureMap

    val isInAnyCapture: Boolean
        get() = isInManualCapture || isInCapture

    val isFullScreenMap: Boolean
        get() = this is ViewMap || this is ViewCaptureMap || this is ViewManualCaptureMap

    /**
     * Any non-map state counts as a full-screen viewfinder, including Empty and
     * NoDeviceAvailableState.
     */
    val isFullScreenViewFinder: Boolean
        get() = !isFullScreenMap

    /**
     * Prints the object's simple class name, e.g. "ViewCaptureMap".
     */
    override fun toString(): String {
        return javaClass.simpleName
    }
}
