/*
 * Base implementation of a camera capture device that runs the open, preview and capture lifecycle
 * and leaves the hardware work to subclasses through internalOpenCamera, internalStartPreview and
 * internalCapture. openCamera must come first: it stores the settings and moves to CREATED, and
 * startPreview throws while the state is NONE or CLOSED. Once the TextureView's surface is ready,
 * internalSurfaceAvailable picks a preview size, sets the view transform and, depending on the
 * state, opens the camera or starts the preview. A capture builds a CaptureImage that the subclass
 * fills in, and the internalOn* callbacks move the image's state forward, notify listeners,
 * profile the step and wake a thread blocked in wait() on deviceCaptureLock.
 */
package app.brisaria.android.common.device.capture.camera

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.preference.PreferenceManager
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.CaptureDeviceImplementation
import app.brisaria.android.common.device.capture.CaptureState
import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.Dimension
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.capture.capture.CaptureProperties
import app.brisaria.android.common.device.capture.capture.CaptureSettings
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.getDisplayRotationDegrees
import app.brisaria.android.presentation.common.orientation.Orientation
import java.util.HashSet
import kotlin.math.max
import kotlin.math.min

/**
 * Base class for handling camera capture.
 */
abstract class AbstractCameraCaptureDevice
/**
 * The constructor's context is not stored as passed; only its application context is kept (see
 * context below), while the tracker, orientation and implementation are exposed as given.
 */
protected constructor(override val locationTracker: LocationTracker, override val orientation: Orientation, val implementation: CaptureDeviceImplementation, context: Context) :
    CaptureDevice {
    /**
     * Get capture profiler.
     *
     * @return Profiler
     */
    override val profiler: Profiler = Profiler()

    // Application context used for default preferences, display rotation in
    // configurePreviewTransform and the package lookup in setCaptureProperties.
    protected var context: Context = context.applicationContext
    // Being a set, adding the same listener twice keeps one entry; close and destroy both empty
    // it.
    private val listeners: MutableSet<CaptureDevice.CaptureListener> =
        HashSet<CaptureDevice.CaptureListener>()

    // Set by openCamera and used only by changeState and internalOpenCamera; close does not reset
    // it.
    private var stateListener: CaptureDevice.StateListener? = null
    // Set by internalSetPreview and cleared by internalStopPreview or clearPreviewSurface; while
    // it is non-null, startPreview ignores new views.
    protected var preview: PreviewTextureView? = null
    // Holds the last texture given to internalSurfaceAvailable; the destroyed callback,
    // internalStopPreview and clearPreviewSurface null it, which makes shallStartPreview false.
    protected var surfaceTexture: SurfaceTexture? = null

    // Monitor shared by wait() and checkReleaseLock; waitingState is only set and cleared while it
    // is held.
    private val deviceCaptureLock: Any = Any()

    /**
     * Gets the configuration for the preview size.
     */
    protected var previewSize: Dimension
        get() = configuration.previewSize
        set(value) = configuration.setPreviewSize(value.width, value.height)

    // Each read calls getDefaultSharedPreferences again rather than caching an instance.
    protected val preferences: SharedPreferences
        /**
         * Returns a preferences instance.
         *
         * @return SharedPreferences
         */
        get() = PreferenceManager.getDefaultSharedPreferences(this.context)

    // Kept from openCamera so that the later surface callback can pass it to internalOpenCamera.
    private var outputFormat = 0
    // Sequence-level properties from startSequence; capture() derives each image's properties from
    // them.
    private var captureProperties: CaptureProperties? = null

    // Index threshold a blocked wait() caller needs; null means no thread is waiting for a notify.
    @Volatile
    private var waitingState: CaptureState? = null

    // Assigned directly in several places (CREATED in openCamera, CAPTURE when a sequence or
    // capture starts, OPENED after a result or stopPreview, DESTROYED in destroy); only
    // changeState, used by close, reports a change to the state listener.
    override var state: CaptureDevice.State = CaptureDevice.State.NONE

    protected var captureSettings: CaptureSettings? = null

    // Protected so subclasses can take the same monitor that guards the preview transform update.
    protected val cameraStateLock: Any = Any()


    @Throws(CameraException::class)
    override fun startPreview(view: PreviewTextureView?) {
        if (view == null) throw IllegalArgumentException("Preview can't be null")

        BrisariaLogger.d(TAG, "startPreview() on view " + view.getId() + " with size " + view.getMeasuredWidth() + ", " + view.getMeasuredHeight())
        if (this.state == CaptureDevice.State.NONE || this.state == CaptureDevice.State.CLOSED) {
            // no preview can be set before the camera is opened or after it was closed
            throw CameraException("Wrong camera state: " + state)
        }
        // A second startPreview while a view is attached is only logged; stopPreview must run
        // first to swap views.
        if (this.preview != null) {
            BrisariaLogger.i(TAG, "Need to close a previous preview, before opening a new one")
            return
        }

        // A false result only means the view had no size yet; the surface listener attached
        // meanwhile finishes the setup when the texture becomes available.
        val previewStarted: Boolean = internalSetPreview(view)
        if (previewStarted) {
            BrisariaLogger.d(TAG, "startPreview() - preview started.")
        } else {
            BrisariaLogger.d(TAG, "startPreview() - preview not ready, not starting.")
        }
    }

    @Throws(CameraException::class)
    override fun stopPreview() {
        if (this.state == CaptureDevice.State.NONE || this.state == CaptureDevice.State.CLOSED) {
            BrisariaLogger.d(TAG, "Not stopping preview, wrong state: " + state)
        } else {
            this.internalStopPreview()
            // State becomes OPENED no matter what internalStopPreview returned, so a device in
            // CREATED or CAPTURE also ends up OPENED.
            this.state = CaptureDevice.State.OPENED
        }
    }

    /**
     * Sets the preview.
     *
     */
    private fun internalSetPreview(preview: PreviewTextureView): Boolean {
        val msg = String.format("internalSetPreview %s", preview)
        BrisariaLogger.d(TAG, msg)

        // Stored before the listener is attached so that surface callbacks and
        // internalSurfaceAvailable find the view.
        this.preview = preview
        preview.setSurfaceTextureListener(
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    BrisariaLogger.d(TAG, "onSurfaceTextureAvailable(" + width + ", " + height + "), STATE=" + this@AbstractCameraCaptureDevice.state)
                    this@AbstractCameraCaptureDevice.internalSurfaceAvailable(surface, width, height)
                }

                // A size change repeats the whole size selection and transform and may restart the
                // preview; after close it is skipped so a closed device is not reopened.
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    BrisariaLogger.d(TAG, "onSurfaceTextureSizeChanged(" + width + ", " + height + "), STATE=" + this@AbstractCameraCaptureDevice.state)
                    if (this@AbstractCameraCaptureDevice.state == CaptureDevice.State.CLOSED) {
                        return
                    }
                    this@AbstractCameraCaptureDevice.internalSurfaceAvailable(surface, width, height)
                }

                // Drops the texture reference and stops the preview; a CameraException is only
                // logged, and returning true lets the TextureView release the SurfaceTexture
                // itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    BrisariaLogger.d(TAG, "onSurfaceTextureDestroyed()")
                    surfaceTexture = null
                    try {
                        this@AbstractCameraCaptureDevice.stopPreview()
                    } catch (e: CameraException) {
                        BrisariaLogger.d(TAG, "Exception stopping preview: " + e)
                    }
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    updatePreviewFPS()
                }
            })

        // Handles a view that is already laid out by processing its current texture right away;
        // true is returned even when the texture is still null, in which case the listener
        // delivers it later.
        if ((preview.getWidth() > 0) && (preview.getHeight() > 0)) {
            val st = preview.getSurfaceTexture()
            if (st != null) {
                this.internalSurfaceAvailable(st, preview.getWidth(), preview.getHeight())
            }
            return true
        } else {
            return false
        }
    }

    // Stores the texture and surface size, returns early when no settings exist (before openCamera
    // or after close/destroy), otherwise chooses the preview size, applies the transform and then
    // picks the next lifecycle step from the state.
    protected fun internalSurfaceAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        BrisariaLogger.d(TAG, String.format("internalSurfaceAvailable() %s, %s, state=%s", width, height, this.state))
        this.surfaceTexture = surfaceTexture

        // landscape dimension of the surface
        val pendingPreviewSize = Dimension(max(width, height), min(width, height))
        // Written before the settings check so previewSize matches the surface even on the early
        // return.
        this.previewSize = pendingPreviewSize

        val currentSettings = this.captureSettings
        if (currentSettings == null) {
            return
        }

        val config = this.configuration
        val defaultPreviewSize = config.previewSize
        val cameraMaxSize = config.outputDimension
        // When the configuration reports no output dimension, the landscape surface size is used
        // as the limit for the choice.
        val requestedPreviewSize = config.choosePreviewDimension(defaultPreviewSize, cameraMaxSize ?: pendingPreviewSize)
        // If no dimension can be chosen, the surface's own landscape size stays in effect.
        this.previewSize = requestedPreviewSize ?: pendingPreviewSize

        BrisariaLogger.d(TAG, "Selected preview size: " + this.previewSize)

        if (this.preview == null) {
            return
        }

        this.configurePreviewTransform(this.preview!!, config, this.previewSize)

        // CAPTURE leaves the running capture alone, OPENING or OPENED (re)starts the preview, and
        // any other state such as CREATED opens the camera through the subclass with the values
        // saved by openCamera.
        when (this.state) {
            CaptureDevice.State.CAPTURE -> {
                /* nothing to do while capturing */
            }

            CaptureDevice.State.OPENING,
            CaptureDevice.State.OPENED -> internalStartPreview(this.preview!!)

            else -> {
                internalOpenCamera(preview!!, this.stateListener, this.outputFormat, currentSettings)
            }
        }
    }

    // Only releases the view and texture references when a preview exists and the device is OPENED
    // or CAPTURE; the view's surface listener stays attached, and the return value tells
    // overriding subclasses whether anything was released.
    @Throws(CameraException::class)
    protected open fun internalStopPreview(): Boolean {
        if (this.preview != null && (state == CaptureDevice.State.OPENED || state == CaptureDevice.State.CAPTURE)) {
            // release preview and surface texture in a valid state
            this.preview = null
            this.surfaceTexture = null
            return true
        }

        return false
    }

    /**
     * Opens the camera.
     *
     */
    override fun openCamera(outputFormat: Int, captureSettings: CaptureSettings, listener: CaptureDevice.StateListener) {
        this.stateListener = listener
        this.captureSettings = captureSettings
        this.outputFormat = outputFormat
        this.createLocationTracker()

        // go to CREATED state and handle the rest of open in
        // internalSurfaceAvailable after receiving valid preview.
        this.state = CaptureDevice.State.CREATED

        // The output size is computed for JPEG here rather than for the outputFormat argument, and
        // the result is only passed to the playground lifecycle hook.
        val imageFormat = ImageFormat.JPEG

        // calculate output size for selected settings
        val output = this.chooseOutputDimension(imageFormat, captureSettings)
        if (PlaygroundManagerImpl.isEnabled()) {
            PlaygroundManagerImpl.lifecycle.onCameraOpened(imageFormat, output.width, output.height)
        }

        // Orientation updates start here and are stopped again in close().
        this.orientation.startOrientation()
    }

    // Paired with destroyLocationTracker, which close() calls.
    private fun createLocationTracker() {
        this.locationTracker.requestUpdates()
    }

    private fun destroyLocationTracker() {
        this.locationTracker.stopUpdates()
    }

    // Enters CAPTURE from any state; the properties given here are the base for every following
    // capture() call.
    override fun startSequence(captureProperties: CaptureProperties) {
        this.state = CaptureDevice.State.CAPTURE
        this.captureProperties = captureProperties
    }

    // Only a device in CAPTURE goes back to OPENED; other states are left unchanged.
    override fun stopSequence() {
        if (this.state == CaptureDevice.State.CAPTURE) {
            this.state = CaptureDevice.State.OPENED
        }
    }

    // True only when a view, a texture and the OPENED state are all present; helper for subclasses
    // deciding whether to start the preview.
    protected fun shallStartPreview(): Boolean {
        BrisariaLogger.d(
            TAG, "shallStartPreview() " + this.preview + ", " + this.previewSize + ", " + this.surfaceTexture + ", " + this.state
        )
        return (this.preview != null) && (this.surfaceTexture != null) && this.state == CaptureDevice.State.OPENED
    }

    /**
     * Captures one image.
     *
     */
    @Throws(CameraException::class, IllegalStateException::class)
    override fun capture(captureId: String?, reducedImageQuality: Boolean): CaptureImage? {
        // Missing settings, e.g. before openCamera or after close, are an exception, while missing
        // properties or location below only return null.
        val settings = this.captureSettings ?: throw CameraException("CaptureSettings is null")

        val image = CaptureImage(settings, this)

        // Without sequence properties from startSequence, the derived properties are null and no
        // image is taken.
        val properties: CaptureProperties? = CaptureProperties.fromCaptureProperties(captureProperties)
        if (properties == null) {
            BrisariaLogger.i(TAG, "no captureProperties set!")
            return null
        }

        // A current fix from the tracker is required; without one the capture is skipped and null
        // returned before internalCapture runs.
        val location = this.locationTracker.location
        if (location == null) {
            BrisariaLogger.i(TAG, "no location inside captureProperties set!")
            return null
        }
        properties.location = location

        BrisariaLogger.d(TAG, "Capture() " + captureId + ", reducedQuality " + reducedImageQuality)
        image.properties = properties
        image.id = captureId
        // The subclass takes the picture; progress is reported back through
        // internalOnCaptureStarted, internalOnImageAvailable, internalOnCaptureCompleted or
        // internalOnCaptureFailed.
        this.internalCapture(image, reducedImageQuality)
        return image
    }

    // A null listener is ignored but still logged with the current count.
    override fun addCaptureListener(listener: CaptureDevice.CaptureListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
        BrisariaLogger.d(TAG, "Added CaptureListener, total: " + listeners.size)
    }

    override fun removeCaptureListener(listener: CaptureDevice.CaptureListener?) {
        listeners.remove(listener)
    }

    /**
     * Closes the camera and drops the capture listeners.
     */
    override fun close() {
        BrisariaLogger.d(TAG, "close() STATE=" + this.state)

        this.destroyLocationTracker()
        this.clearPreviewSurfaceListener()
        this.clearPreviewSurface()
        this.captureSettings = null
        this.orientation.stopOrientation()
        this.listeners.clear()

        this.changeState(CaptureDevice.State.CLOSED, 0)
    }

    /**
     * Destroys remaining state and throws away all listeners
     */
    override fun destroy() {
        BrisariaLogger.d(TAG, "destroy() STATE=" + this.state)
        this.state = CaptureDevice.State.DESTROYED
        listeners.clear()
        this.captureSettings = null
    }

    /**
     * Clear the preview surface.
     */
    private fun clearPreviewSurface() {
        this.preview = null
        this.surfaceTexture = null
    }

    /**
     * Clear the preview surface listener.
     */
    private fun clearPreviewSurfaceListener() {
        // Needs the preview reference, so it must run before clearPreviewSurface.
        if (this.preview != null) {
            this.preview!!.setSurfaceTextureListener(null)
        }
    }

    /**
     * Called when an image capture has started.
     */
    protected fun internalOnCaptureStarted(captureImage: CaptureImage) {
        this.state = CaptureDevice.State.CAPTURE
        this.internalUpdateState(captureImage, CaptureState.CAPTURE_STARTED, null)
    }

    /**
     * Called when an image has been successfully captured.
     */
    protected fun internalOnCaptureCompleted(captureImage: CaptureImage) {
        this.internalUpdateState(captureImage, CaptureState.CAPTURE_COMPLETED, null)
    }

    // The image's state only moves to a higher index, yet listeners are called for every update,
    // so a late lower-index update still reaches them while the image keeps its further state;
    // then a waiting thread may be released and the step is profiled.
    private fun internalUpdateState(captureImage: CaptureImage, state: CaptureState, reason: String?) {
        if (captureImage.state.index < state.index) {
            captureImage.state = state
        }
        for (listener in this.listeners) {
            when (state) {
                CaptureState.CAPTURE_STARTED -> listener.onCaptureStarted(captureImage)
                CaptureState.IMAGE_AVAILABLE -> listener.onImageAvailable(captureImage)
                CaptureState.CAPTURE_COMPLETED -> listener.onCaptureCompleted(captureImage)
                CaptureState.FAILED -> listener.onCaptureFailed(captureImage, reason)
                else -> {}
            }
        }

        checkReleaseLock(state)

        /** Profile the capture state  */
        profiler.profile(state, captureImage)
    }

    // Wakes the thread blocked in wait() only once the reported state's index reaches the waited
    // one, e.g. waiting for index 3: an update with index 2 returns, one with 3 or higher clears
    // waitingState and notifies, so later updates do not notify again.
    protected fun checkReleaseLock(updateState: CaptureState) {
        synchronized(this.deviceCaptureLock) {
            if (this.waitingState != null) {
                // deviceCaptureLock is the monitor for waiting captures.
                // we should not send a notify if the current local state
                // is less than the  requested waiting state
                if (this.waitingState!!.index > updateState.index) {
                    return
                }
                BrisariaLogger.d(TAG, "Releasing capturelock in state " + updateState)
                this.waitingState = null
                (this.deviceCaptureLock as Object).notify()
            }
        }
    }

    /**
     * Called when capture has failed.
     */
    protected fun internalOnCaptureFailed(captureImage: CaptureImage, reason: String) {
        BrisariaLogger.d(TAG, "onCaptureFailed() " + reason)
        this.internalUpdateState(captureImage, CaptureState.FAILED, reason)
        this.state = CaptureDevice.State.OPENED
    }

    /**
     * Called when data from an image capture is available.
     */
    protected fun internalOnImageAvailable(captureImage: CaptureImage) {
        this.internalUpdateState(captureImage, CaptureState.IMAGE_AVAILABLE, null)
        this.state = CaptureDevice.State.OPENED
    }

    /**
     * Reads the configuration from preferences.
     *
     * @param preferences The application shared preferences
     */
    protected fun internalReadConfiguration(preferences: SharedPreferences) {
        configuration.readFromJson(preferences.getString(Companion.PREFERENCE_CONFIGURATION, "{}"))
    }

    /**
     * Sets the default focus mode or a fallback.
     */
    protected fun setDefaultFocusMode() {
        if (!this.setFocusMode(DEFAULT_FOCUS_MODE)) {
            BrisariaLogger.d(TAG, "Could not set any of the default focus modes.")
            if (!this.setFocusMode(this.configuration.supportedFocusModes.toTypedArray<CaptureSettings.AFMode>())) BrisariaLogger.d(
                TAG,
                "Could not set focus mode from list of available modes."
            )
        }
    }

    /**
     * Attempt to set the camera focus mode
     *
     * @param modes Mode list
     * @return true if successfully set
     */
    private fun setFocusMode(modes: Array<CaptureSettings.AFMode>): Boolean {
        // The first mode the configuration accepts wins; a rejected mode throws
        // IllegalArgumentException, which is logged before the next one is tried, and false means
        // none was accepted.
        for (mode in modes) {
            try {
                this.configuration.setFocusMode(mode)
                return true
            } catch (e: IllegalArgumentException) {
                BrisariaLogger.i(TAG, "Exception in setting the focus", e)
            }
        }
        return false
    }

    /**
     * Sets the default white balance or a fallback.
     */
    protected fun setDefaultAWBMode() {
        for (awbMode in DEFAULT_AWB_MODE) {
            if (this.configuration.supportedAWBModes.contains(awbMode)) {
                BrisariaLogger.d(TAG, "Set AWB mode to " + awbMode)
                this.configuration.setAwbMode(awbMode)
                break
            }
        }
    }

    /**
     * Configure the texture receiving preview frames.
     */
    @Throws(IllegalArgumentException::class)
    protected fun configurePreviewTransform(
        textureView: PreviewTextureView,
        configuration: Configuration,
        resolution: Dimension
    ) {
        // Holding cameraStateLock serialises transform updates with subclass code that takes the
        // same lock; the current display rotation is read at each call.
        synchronized(this.cameraStateLock) {
            textureView.configureTransform(
                configuration,
                resolution,
                getDisplayRotationDegrees(this.context)
            )
        }
    }

    /**
     * Lock current execution waiting for capture to finish
     *
     */
    override fun wait(captureImage: CaptureImage, waitingState: CaptureState) {
        BrisariaLogger.d(TAG, "Waiting for state " + waitingState)
        synchronized(this.deviceCaptureLock) {
            if (captureImage.state.index < waitingState.index) {
                try {
                    this.waitingState = waitingState
                    (this.deviceCaptureLock as Object).wait()
                } catch (e: InterruptedException) {
                    BrisariaLogger.w(TAG, "Interrupted waiting for capture to finish", e)
                }
            }
        }
    }

    /**
     * Updates the device state.
     */
    protected fun changeState(newState: CaptureDevice.State, reason: Int) {
        if (this.state == newState) {
            BrisariaLogger.d(TAG, "Already in state " + newState)
            return
        }
        BrisariaLogger.d(TAG, "Changing state to " + newState + ", reason " + reason)
        this.state = newState
        if (this.stateListener != null) {
            this.stateListener!!.onStateChanged(this, newState, reason)
        }
    }

    /**
     * Update the preview FPS.
     */
    protected fun updatePreviewFPS() {
    }

    // Stamps the capture time, needs a location from the tracker or else from the image's
    // properties (throwing IllegalStateException when both are missing), sets the azimuth and
    // records the app version name.
    protected fun setCaptureProperties(captureImage: CaptureImage) {
        val props = captureImage.properties
        props.timeOfCapture = System.currentTimeMillis()
        var lastLocation = this.locationTracker.location
        if (lastLocation == null) {
            lastLocation = props.location
            if (lastLocation == null) {
                throw IllegalStateException("capture doesn't have location")
            }
        }

        // The orientation azimuth is truncated to whole degrees, e.g. 123.7 becomes 123.0; the
        // location found above is used only for the bearing check below.
        var picAzimuth: Double = this.orientation.azimuth.value.toInt().toDouble()
        val bearingOffset = captureImage.device.configuration.offset
        if ((bearingOffset is Configuration.Offset.DirectionOffset) && lastLocation.hasBearing()) {
            // With a direction offset and a GPS bearing, the bearing wins. For example, 350 + 20 =
            // 370 gives 10. A negative sum wraps around: 10 + (-20) gives 350.
            picAzimuth = ((((lastLocation.getBearing() + bearingOffset.offset) % 360) + 360) % 360).toDouble()
        }
        props.azimuth = picAzimuth

        // If the package lookup fails, the failure is logged and appVersion keeps whatever value
        // it had.
        try {
            val packageInfo = this.context.getPackageManager()
                .getPackageInfo(this.context.getPackageName(), 0)
            val version = packageInfo.versionName
            props.appVersion = version
        } catch (e: PackageManager.NameNotFoundException) {
            BrisariaLogger.w("Can't set capture properties app version", e)
        }
    }

    // The output size is capped by the settings' maxPixelSize and chosen by the configuration.
    private fun chooseOutputDimension(outputFormat: Int, captureSettings: CaptureSettings): Dimension {
        val d = this.configuration.chooseOutputDimension(outputFormat, captureSettings.maxPixelSize)
        BrisariaLogger.d(TAG, "Selected dimension " + d)
        return d
    }

    /**
     * Performs the capture of one image.
     *
     */
    @Throws(CameraException::class)
    protected abstract fun internalCapture(captureImage: CaptureImage, reducedImageQuality: Boolean)

    // Called from internalSurfaceAvailable when the state is not CAPTURE, OPENING or OPENED; the
    // listener argument may be null if openCamera was never called.
    protected abstract fun internalOpenCamera(preview: TextureView, stateListener: CaptureDevice.StateListener?, outputFormat: Int, captureSettings: CaptureSettings)

    // Called from internalSurfaceAvailable in OPENING or OPENED; that caller ignores the returned
    // value.
    protected abstract fun internalStartPreview(preview: TextureView): Boolean

    companion object {
        private const val TAG: String = "AbstractCameraCaptureDevice"

        /**
         * Key read by internalReadConfiguration for the JSON configuration in the default shared
         * preferences.
         */
        const val PREFERENCE_CONFIGURATION: String = "configuration"

        /**
         * Order is significant: setFocusMode takes the first mode here that the configuration
         * accepts.
         */
        protected val DEFAULT_FOCUS_MODE: Array<CaptureSettings.AFMode> =
            arrayOf<CaptureSettings.AFMode>(
                CaptureSettings.AFMode.CONTINUOUS_PICTURE,
                CaptureSettings.AFMode.EDOF,
                CaptureSettings.AFMode.FIXED,
                CaptureSettings.AFMode.FIXED_NOT_MANUAL,
                CaptureSettings.AFMode.AUTO,
                CaptureSettings.AFMode.INFINITY
            )

        /**
         * Checked in order against the supported AWB modes, so AUTO is preferred over DAYLIGHT.
         */
        protected val DEFAULT_AWB_MODE: Array<CaptureSettings.AWBMode> =
            arrayOf<CaptureSettings.AWBMode>(
                CaptureSettings.AWBMode.AUTO,
                CaptureSettings.AWBMode.DAYLIGHT
            )
    }
}
