/*
 * Drives a back-facing camera through the Camera2 API for live preview and still JPEG capture. The
 * constructor picks the back camera with the lowest minimum zoom ratio. Opening takes a one-permit
 * semaphore, starts a background handler thread and builds an ImageReader; once the device reports
 * it is open, a preview session is built over both the preview surface and the reader surface. A
 * still capture is keyed by its request in captureMap, and the capture entry points and the
 * reader's image callback meet in timestampMap in whichever order they arrive; the capture is
 * dispatched once both its result settings and its image data are present. Shared fields are
 * guarded by cameraStateLock, and releaseCamera returns the open permit so the next open can
 * proceed.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2

import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.CaptureDeviceImplementation
import app.brisaria.android.common.device.capture.CaptureState
import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.capture.camera.PhoneCameraCaptureDevice
import app.brisaria.android.common.device.capture.camera.PreviewListener
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.capture.capture.CaptureSettings
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.java.RefCountedAutoCloseable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.playground.PlaygroundManager
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.adjustDisplayRotationIfLocked
import app.brisaria.android.presentation.common.orientation.Orientation
import app.brisaria.android.presentation.getDisplayRotation
import app.brisaria.android.presentation.getJpegOrientation

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Receives JPEG frames itself as the ImageReader listener, so reader output arrives in
 * onImageAvailable on the capture thread.
 */
class Camera2CaptureDevice(
    locationTracker: LocationTracker,
    orientation: Orientation,
    context: Context
) :
    PhoneCameraCaptureDevice(
        locationTracker, orientation, CaptureDeviceImplementation.CAMERA2, context
    ),
    ImageReader.OnImageAvailableListener {
    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null
    /**
     * Loaded with the shutter click once in init and released in destroy; captureStarted plays it
     * only when the configuration enables the shutter sound.
     */
    private val mediaActionSound = MediaActionSound()

    /**
     * Lock guarding the opening of the camera.
     */
    private val cameraOpenLock = Semaphore(1)
    /**
     * Set in init from the implementation name and the chosen camera id, for example "CAMERA2_0"
     * if the enum prints as CAMERA2 and the id is "0".
     */
    override lateinit var name: String

    /**
     * A [CameraDevice] for camera handling.
     */
    private var device: CameraDevice? = null
    /**
     * Assigned in init from the chosen camera's characteristics; every request builder and reader
     * size below reads from it.
     */
    override lateinit var configuration: Configuration

    /**
     * An [ImageReader] that handles still image capture.
     */
    private var jpegImageReader: RefCountedAutoCloseable<ImageReader>? = null

    /**
     * [CaptureRequest.Builder] for the camera preview
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var captureThread: HandlerThread? = null

    /**
     * Counter used to tag capture requests.
     */
    private val requestCounter = AtomicInteger()

    /**
     * A [Handler] for capturing a image.
     */
    private var captureHandler: Handler? = null

    /**
     * Map from a CaptureRequest to a CaptureImage
     */
    private val captureMap = ConcurrentHashMap<CaptureRequest, CaptureImage>()

    /**
     * Map from a timestamp to a CaptureImage
     */
    private val timestampMap = ConcurrentHashMap<Long, CaptureImage>()

    /**
     * An [CameraCaptureSession.CaptureCallback] that handles preview related events.
     */
    private val previewListener = PreviewListener()

    /**
     * An [CameraCaptureSession.CaptureCallback] that handles capture related events.
     */
    private val captureCallback = BrisariaCaptureCallback(this)
    /**
     * One shared instance, so each open reports onOpened, onDisconnected, onClosed and onError
     * into the same device and state fields.
     */
    private val stateCallback = StateCallback()
    /**
     * True means the next internalStartPreview must build a new capture session. It starts true,
     * is set again on release, zoom change and focus change, and is cleared only after a repeating
     * preview request has been accepted in onConfigured.
     */
    private var previewConfigurationChanged = true
    /**
     * Holds the id picked in init; internalOpenCamera refuses to open while it is null.
     */
    private var cameraId: String? = null

    init {
        // Preloading the click means the first captureStarted does not wait for the sound to load.
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)
        val cm = context
            .getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIds = cm.cameraIdList
            // Returns null when no back-facing camera exists, which becomes the CameraException
            // below, so the device cannot be built without one.
            val cameraId = getBackFacingCamera(cm, cameraIds)
                ?: throw CameraException("No back facing camera")
            configuration = Camera2Configuration(cm, cameraId)
            name = "${CaptureDeviceImplementation.CAMERA2}_$cameraId"
            this.cameraId = cameraId
        } catch (e: CameraAccessException) {
            // Camera access failures are rethrown as CameraException so callers handle a single
            // exception type.
            throw CameraException(e)
        } catch (e: Exception) {
            throw CameraException(e)
        }
    }

    /**
     * Releases only when the callback's camera id equals the held device's id, so a late callback
     * from an earlier device does not close the current one; it logs "Camera is null" when no
     * device is held.
     */
    private fun releaseCamera(id: String) = device?.run {
        if (device?.id == id) {
            releaseCamera()
            BrisariaLogger.d(TAG, "Released camera with ID $id")
        } else {
            BrisariaLogger.d(TAG, "Camera ID not same as device, not releasing camera with ID $id")
        }
    } ?: BrisariaLogger.d(TAG, "Camera is null")

    private fun releaseCamera() {
        synchronized(cameraStateLock) {
            // Nothing is left to release once closed or destroyed. ERROR and DISCONNECTED pass:
            // the permit may still be taken then (an error before onOpened returns none) or be
            // returned already by the device callback, which the check below tells apart.
            if (state == CaptureDevice.State.CLOSED || state == CaptureDevice.State.DESTROYED) {
                // Already closed or destroyed, we don't need to do anything
                return
            }

            // Dropping the session reference makes startCapture return early until a new session
            // is configured.
            captureSession = null
            // Returns the permit taken in openCamera, letting the next open proceed. It is returned
            // only while taken, so a second release (close() after onDisconnected, for example)
            // cannot raise the permits above one and let two opens proceed at once.
            if (cameraOpenLock.availablePermits() == 0) cameraOpenLock.release()

            // Closing the device ends its sessions and leads to onClosed, whose releaseCamera call
            // then returns at the CLOSED/DESTROYED check or finds no device to match.
            device?.close()
            device = null

            // Makes the next preview start build a fresh session for the newly opened device.
            previewConfigurationChanged = true
        }
    }

    /**
     * Releases the device first, then lets the parent close, and stops the handler thread last, so
     * callbacks still pending on that thread can finish before it is joined.
     */
    override fun close() {
        releaseCamera()
        super.close()
        stopCaptureThread()
    }

    /**
     * Builds one still-capture request for the held device, or returns null if no device is open.
     * It targets only the JPEG reader, copies the 3A and zoom settings the preview uses, picks
     * full or reduced JPEG quality, enables optical stabilization when supported, and sets the
     * JPEG orientation from display rotation and sensor orientation. Throws CameraException when
     * the reader has no surface.
     */
    private fun createCaptureRequest(captureSettings: CaptureSettings, reducedImageQuality: Boolean): CaptureRequest? {
        if (device == null) {
            return null
        }

        // With the map-building feature on, the request uses the preview template instead of the
        // still-capture template.
        val requestTemplate = if (PlaygroundManagerImpl.isAvailable(PlaygroundManager.Companion.Feature.MAP_BUILDING)) {
            CameraDevice.TEMPLATE_PREVIEW
        } else {
            CameraDevice.TEMPLATE_STILL_CAPTURE
        }

        val captureBuilder =
            device!!.createCaptureRequest(requestTemplate)

        // The thumbnail embedded in the JPEG gets the configured thumbnail size.
        val thumbsize = configuration.thumbnailDimension
        captureBuilder.set(
            CaptureRequest.JPEG_THUMBNAIL_SIZE, Size(thumbsize.width, thumbsize.height)
        )

        // The reader must exist and have a surface, because a request may only target surfaces
        // that the current session was configured with.
        if (jpegImageReader?.get()?.surface == null) {
            val exc = CameraException("No surface reader")
            BrisariaLogger.i(
                TAG,
                "No surface reader during request creation, throwing a camera exception"
            )
            throw exc
        }
        captureBuilder.addTarget(jpegImageReader!!.get()!!.surface)

        // Use the same AE and AF modes as the preview.
        setup3AControls(captureSettings, captureBuilder)

        captureBuilder.set(
            CaptureRequest.JPEG_QUALITY,
            if (reducedImageQuality) configuration.reducedJpegQuality else configuration.jpegQuality
        )

        if (configuration.isOisSupported) {
            captureBuilder.set(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            )
        }

        // Fix the rotation of the image
        val deviceRotation =
            getDisplayRotation(context)
        val sensorOrientation = configuration.sensorOrientation
        captureBuilder.set(
            CaptureRequest.JPEG_ORIENTATION,
            getJpegOrientation(
                adjustDisplayRotationIfLocked(deviceRotation, sensorOrientation, orientation.deviceOrientation),
                sensorOrientation
            )
        )


        // Tags are 0, 1, 2 and so on across the object's lifetime, and are used only to link the
        // log lines of the same request.
        captureBuilder.setTag(requestCounter.getAndIncrement())
        val request = captureBuilder.build()
        BrisariaLogger.d(
            TAG,
            "CaptureRequest created in createCaptureRequest() with CaptureTAG: " + request.getTag()
        )

        return request
    }

    /**
     * Pairs a capture that began exposing with its image through the sensor timestamp. If the
     * reader already delivered a frame with this timestamp, that frame is moved onto the real
     * capture; otherwise the capture waits in timestampMap until onImageAvailable finds it. It
     * then sets the capture's properties, plays the shutter sound when configured, and reports the
     * start.
     */
    fun captureStarted(request: CaptureRequest, timestamp: Long) {
        // Called when camera begins to expose an image.
        synchronized(cameraStateLock) {
            // A missing entry means the request was never registered or the maps were cleared
            // after a dropped image, so the start is only logged.
            val capture = captureMap[request]
            if (capture != null) {
                BrisariaLogger.d(
                    TAG,
                    "captureStarted with CaptureTAG: " + request.getTag() + ", for timestamp: " + timestamp
                )

                // An entry here can only be the placeholder from captureNotStarted, whose data is
                // the early image; removing it keeps each timestamp matched at most once.
                val img = timestampMap.remove(timestamp)
                if (img?.data != null) {
                    // Image arrived before onCaptureStarted, shouldn't happen but can
                    acquiredImage(capture, img.data!!, timestamp)
                } else {
                    BrisariaLogger.d(
                        TAG,
                        "added " + timestamp + " to timestamp map, size: " + timestampMap.size
                    )
                    // Parked under the sensor timestamp; the relied-on rule is that
                    // Image.timestamp of the matching frame equals this onCaptureStarted
                    // timestamp.
                    timestampMap.put(timestamp, capture)
                }
                setCaptureProperties(capture)
                if (configuration.isShutterSound) {
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
                }

                internalOnCaptureStarted(capture)
            } else {
                BrisariaLogger.d(
                    TAG, "captureStarted() with null for timestamp: " + timestamp + " (frame drop?)"
                )
            }
        }
    }

    /**
     * Partial results are only logged; settings are read from the total result in
     * captureCompleted.
     */
    fun captureProgressed(partialResult: CaptureResult) {
        BrisariaLogger.d(TAG, "capture progressed for frame: " + partialResult.getFrameNumber())
    }

    /**
     * Finishes the request side of a capture. A null result or an unknown request just ends the
     * request. Otherwise the requested settings are copied and overwritten by the modes the result
     * reports, stored on the capture, and completion is reported; if the image already arrived it
     * is reported too, and the capture is dispatched when ready.
     */
    fun captureCompleted(request: CaptureRequest, result: TotalCaptureResult?) {
        if (result == null) {
            BrisariaLogger.d(TAG, "TotalCaptureResult is null")
            // Removed even on a null result so the map does not keep the request forever.
            captureMap.remove(request)
            return
        }
        BrisariaLogger.d(
            TAG, "captureCompleted for frame " + result
                .getFrameNumber()
        )
        val capture = captureMap.remove(request)
        if (capture == null) {
            BrisariaLogger.d(
                TAG, "Could not find capture for frame number " + result
                    .getFrameNumber() + ", removed due to dropped images?"
            )
            return
        }

        synchronized(cameraStateLock) {
            BrisariaLogger.d(
                TAG, "capture completed for frame number: " + result
                    .getFrameNumber() + ", imageId: " + capture.id + ", ms to capture. " +
                        captureMap.size
            )
            BrisariaLogger.d(
                TAG,
                "JPEG orientation: " + result[CaptureResult.JPEG_ORIENTATION] + ", JPEG quality: " + result[CaptureResult.JPEG_QUALITY] + ", CaptureTAG: " + request.getTag()
            )
            // Unfortunately is is not possible to know the exact applied settings/capture result on all Camera2 phones.
            val actualSettings = CaptureSettings(capture.settings)
            actualSettings.afMode =
                if (result[CaptureResult.CONTROL_AF_MODE] != null) CaptureSettings.AFMode.getAFMode(
                    result[CaptureResult.CONTROL_AF_MODE]!!
                ) ?: actualSettings.afMode else actualSettings.afMode
            actualSettings.awbMode =
                if (result[CaptureResult.CONTROL_AWB_MODE] != null) CaptureSettings.AWBMode.getAWBMode(
                    result[CaptureResult.CONTROL_AWB_MODE]!!
                ) ?: actualSettings.awbMode else actualSettings.awbMode
            actualSettings.focusDistance =
                if (result[CaptureResult.LENS_FOCUS_DISTANCE] != null) result[CaptureResult.LENS_FOCUS_DISTANCE]!!
                    .toFloat() else -1f
            capture.properties.captureSettings = actualSettings

            internalOnCaptureCompleted(capture)

            // Data is already set when onImageAvailable delivered the image before this callback;
            // acquiredImage could not report it then because the state was not yet completed.
            if (capture.data != null) {
                // We got an image before capture completed
                internalOnImageAvailable(capture)
            } else {
                BrisariaLogger.d(
                    TAG,
                    "captureCompleted() capture state is " + capture.state + ", data is null"
                )
            }

            dispatchIfDone(capture)
        }
    }

    /**
     * Drops the request from captureMap and reports the camera's failure reason code as text;
     * unknown requests are ignored.
     */
    fun captureFailed(request: CaptureRequest, failure: CaptureFailure) {
        val capture = captureMap.remove(request)
        if (capture == null) {
            return
        }
        BrisariaLogger.d(
            TAG, "Failure for frame: " + failure
                .getFrameNumber()
        )
        internalOnCaptureFailed(capture, failure.getReason().toString())
    }

    /**
     * Creates a new [CameraCaptureSession] for preview including the
     * [ImageReader].
     */
    private fun createCameraPreviewSessionLocked(captureSettings: CaptureSettings) {
        if (device == null) {
            val err = "device is null"
            val trace = Thread.currentThread().stackTrace
            BrisariaLogger.d(TAG, err, trace)
            throw CameraException(err)
        }

        if (previewConfigurationChanged) {
            try {
                synchronized(cameraStateLock) {
                    val texture = surfaceTexture
                        ?: throw CameraException("surface can't be null on preview")
                    val cameraDevice: CameraDevice = device
                        ?: throw CameraException("device can't be null on preview")

                    // We configure the size of default buffer to be the size of camera preview we want.
                    texture.setDefaultBufferSize(
                        previewSize!!.width, previewSize!!.height
                    )
                    BrisariaLogger.d(
                        TAG,
                        "createCameraPreviewSessionLocked() - Set preview surfacetexture to " + previewSize
                    )

                    // This is the output Surface we need to start preview.
                    val surface = Surface(texture)

                    // We set up a CaptureRequest.Builder with the output Surface.
                    val builder = cameraDevice.createCaptureRequest(
                        CameraDevice.TEMPLATE_PREVIEW
                    )
                    // Only the preview surface is a target, so preview frames never reach the JPEG
                    // reader.
                    builder.addTarget(surface)
                    setup3AControls(captureSettings, builder)
                    // Kept so later preview request changes can reuse this builder.
                    previewRequestBuilder = builder

                    // Here, we create a CameraCaptureSession for camera preview.
                    val surfaces = ArrayList<Surface?>()
                    surfaces.add(surface)
                    if (jpegImageReader?.get()?.surface == null) {
                        val exc = CameraException("No surface")
                        BrisariaLogger.i(
                            TAG, "No surface reader during capture session, throwing a camera exception"
                        )
                        throw exc
                    }
                    // The reader surface joins the session here so still requests built by
                    // createCaptureRequest may target it later.
                    surfaces.add(jpegImageReader!!.get()!!.surface)

                    cameraDevice.createCaptureSession(
                        surfaces, object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                                synchronized(cameraStateLock) {
                                    try {
                                        // Reapplied at configuration time so a zoom or focus
                                        // change made to the same settings object after the
                                        // builder was filled is not lost.
                                        setup3AControls(captureSettings, builder)

                                        cameraCaptureSession.setRepeatingRequest(
                                            builder.build(),
                                            previewListener,
                                            captureHandler
                                        )
                                    } catch (e: CameraAccessException) {
                                        BrisariaLogger.w(
                                            TAG, "can't create capture session as of CAE", e
                                        )
                                        return
                                    } catch (e: IllegalStateException) {
                                        BrisariaLogger.w(
                                            TAG, "can't create capture session as of ISE", e
                                        )
                                        return
                                    }
                                    // Cleared only after the repeating request was accepted; on
                                    // failure it stays true and the next preview start retries a
                                    // full rebuild.
                                    previewConfigurationChanged = false

                                    // When the session is ready, we start displaying the preview.
                                    captureSession = cameraCaptureSession
                                }
                            }

                            // Leaves captureSession null and the flag set, so captures return
                            // early and the next preview start tries again.
                            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                                BrisariaLogger.d(
                                    TAG,
                                    "camera configure failed for $cameraCaptureSession"
                                )
                            }
                        }, null
                    )
                }
            } catch (e: CameraAccessException) {
                BrisariaLogger.w(TAG, "Create preview exception", e)
                throw CameraException("No preview")
            }
        }
    }

    /**
     * Opens a camera in this order: start the handler thread, replace the JPEG reader, take the
     * open permit, then ask CameraManager to open. The permit is given back only in releaseCamera,
     * so a second open waits up to 2500 ms for the previous camera to be released before failing
     * with ERROR_CAMERA_TIMEOUT.
     */
    @Suppress("SameParameterValue")
    @Throws(CameraException::class)
    private fun openCamera(
        cm: CameraManager,
        cameraId: String,
        imageFormat: Int,
        captureSettings: CaptureSettings
    ) {
        BrisariaLogger.d(
            TAG, "openCamera with id: $cameraId"
        )

        // The thread must run before setUpCameraOutputs, which attaches the reader listener to
        // captureHandler.
        startCaptureThread()

        setUpCameraOutputs(cm, cameraId, imageFormat, captureSettings)

        val timeout = 2500L // ms.
        if (!cameraOpenLock.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
            changeState(
                CaptureDevice.State.ERROR, CaptureDevice.Error.ERROR_CAMERA_TIMEOUT.code
            )
            throw CameraException(
                "Time out waiting to lock camera opening."
            )
        }

        // With a null handler the CameraManager delivers the state callbacks on the calling
        // thread's looper; the state becomes OPENING right after the request, and onOpened moves
        // it to OPENED.
        cm.openCamera(cameraId, stateCallback,  /*handler*/null)
        changeState(CaptureDevice.State.OPENING, 0)
    }

    /**
     * Sends one still request for the given capture. It does nothing when no session or device
     * exists. The capture goes into captureMap before the request is submitted so the callbacks
     * for that request can find it, and the state becomes CAPTURE once the request is queued.
     */
    @Throws(CameraAccessException::class)
    private fun startCapture(
        capture: CaptureImage,
        reducedImageQuality: Boolean
    ) {
        if (captureSession == null) {
            BrisariaLogger.d(
                TAG, "CaptureSession is null - camera closed?"
            )
            return
        }

        val request = createCaptureRequest(capture.settings, reducedImageQuality)
        if (request == null) {
            BrisariaLogger.d(
                TAG, "Could not create capture request - camera closed?"
            )
            return
        }
        if (captureSession == null) {
            throw CameraException("capture session is null")
        }
        captureMap[request] = capture
        captureSession!!.capture(request, captureCallback, captureHandler)
        changeState(CaptureDevice.State.CAPTURE, 0)
    }

    /**
     * Closes any previous reader and makes a new one at the configured output size with room for
     * six images; its listener runs on captureHandler. Throws IllegalStateException when no output
     * size is configured.
     */
    private fun setUpCameraOutputs(
        cm: CameraManager,
        cameraId: String,
        imageFormat: Int,
        captureSettings: CaptureSettings
    ) {

        // The output size is required, so a configuration without one cannot open the camera.
        val outputSize = configuration.outputDimension ?: throw IllegalStateException("No output dimensions")
        synchronized(cameraStateLock) {
            jpegImageReader?.close()
            jpegImageReader =
                RefCountedAutoCloseable<ImageReader>(
                    ImageReader.newInstance(
                        outputSize.width, outputSize.height, imageFormat,  /*maxImages*/6
                    )
                )
            jpegImageReader!!.get()
                ?.setOnImageAvailableListener(this, captureHandler)
        }
    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startCaptureThread() {
        // Creates the thread and handler only once; a second open reuses the running thread.
        synchronized(cameraStateLock) {
            if (captureThread == null) {
                captureThread = HandlerThread("MlyDevice")
                captureThread!!.start()
                captureHandler = Handler(captureThread!!.looper)
            } else {
                BrisariaLogger.d(
                    TAG, "Capture thread already exist"
                )
            }
        }
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopCaptureThread() {
        // quitSafely lets already-queued messages run, and join waits for them; the fields are
        // cleared only after the join succeeds, so an interrupted join leaves them set.
        captureThread?.run {
            quitSafely()
            try {
                join()
                synchronized(cameraStateLock) {
                    captureHandler = null
                    captureThread = null
                }
            } catch (e: InterruptedException) {
                BrisariaLogger.w(
                    TAG, "Thread interrupted", e
                )
            }
        }
    }

    /**
     * Closes the camera and thread through close, then frees the shutter sound and the reader
     * before the parent destroy runs.
     */
    override fun destroy() {
        BrisariaLogger.d(TAG, "Destroy camera")
        close()
        synchronized(cameraStateLock) {
            mediaActionSound.release()
            // The reader is closed on destroy and whenever setUpCameraOutputs replaces it on open.
            jpegImageReader?.close()
            jpegImageReader = null
            super.destroy()
        }
    }

    /**
     * Builds the preview session only when the device is OPENED and shallStartPreview agrees; any
     * other state returns false. Camera or unsupported-operation failures set ERROR with
     * ERROR_STARTING_PREVIEW and also return false, so callers get false rather than an exception.
     */
    override fun internalStartPreview(view: TextureView): Boolean {
        synchronized(cameraStateLock) {
            BrisariaLogger.d(
                TAG, "internalStartPreview(), state= $state"
            )

            try {
                when (state) {
                    CaptureDevice.State.OPENED -> {
                        if (shallStartPreview()) {
                            // A null captureSettings is turned into a CameraException, which the
                            // handler below turns into the preview error state.
                            captureSettings?.run {
                                createCameraPreviewSessionLocked(this)
                            } ?: throw CameraException("CaptureSettings is null")
                        } else {
                            return false
                        }
                    }
                    else -> return false
                }
            } catch (e: CameraException) {
                changeState(
                    CaptureDevice.State.ERROR, CaptureDevice.Error.ERROR_STARTING_PREVIEW.code
                )
                return false
            } catch (e: UnsupportedOperationException) {
                changeState(
                    CaptureDevice.State.ERROR, CaptureDevice.Error.ERROR_STARTING_PREVIEW.code
                )
                return false
            }
            return true
        }
    }

    /**
     * Stops the repeating preview request only when the parent agrees to stop; camera access and
     * illegal state errors become CameraException.
     */
    override fun internalStopPreview(): Boolean {
        try {
            if (super.internalStopPreview()) {
                captureSession?.run {
                    stopRepeating()
                }
                return true
            }
            return false
        } catch (e: CameraAccessException) {
            throw CameraException(e)
        } catch (e: IllegalStateException) {
            throw CameraException(e)
        }
    }

    /**
     * Serialized on the object's own monitor, not on cameraStateLock. Any failure while opening is
     * logged and turned into ERROR with ERROR_OPENING_CAMERA instead of being thrown.
     */
    @Synchronized
    override fun internalOpenCamera(
        view: TextureView,
        listener: CaptureDevice.StateListener?,
        outputFormat: Int,
        captureSettings: CaptureSettings
    ) {
        BrisariaLogger.d(
            TAG,
            "internalOpenCamera() $cameraId: ${view.width}, ${view.height}"
        )
        // Attempt to open device
        try {
            val cm =
                context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            if (cameraId == null) {
                throw IllegalStateException("No camera to open")
            }

            openCamera(cm, cameraId!!, outputFormat, captureSettings)
        } catch (e: CameraAccessException) {
            BrisariaLogger.w(TAG, "Error opening camera", e)
            changeState(CaptureDevice.State.ERROR, CaptureDevice.Error.ERROR_OPENING_CAMERA.code)
        } catch (e: Exception) {
            BrisariaLogger.w(TAG, "Error opening camera", e)
            changeState(CaptureDevice.State.ERROR, CaptureDevice.Error.ERROR_OPENING_CAMERA.code)
        }
    }

    /**
     * Capture failures thrown by the Camera2 calls are rethrown as CameraException.
     */
    override fun internalCapture(
        capture: CaptureImage,
        reducedImageQuality: Boolean
    ) {
        try {
            startCapture(capture, reducedImageQuality)
        } catch (e: CameraAccessException) {
            throw CameraException(e)
        } catch (e: IllegalStateException) {
            throw CameraException(e)
        } catch (e: IllegalArgumentException) {
            throw CameraException(e)
        }
    }

    /**
     * Reads stored settings, then fills a default focus mode only if none was stored, while the
     * AWB default is set on every read.
     */
    override fun readConfiguration(preferences: SharedPreferences) {
        internalReadConfiguration(preferences)
        if (configuration.focusMode == null) {
            setDefaultFocusMode()
        }
        setDefaultAWBMode()
    }

    /**
     * Stores the zoom ratio and forces a new session, then restarts the preview to apply it; with
     * no settings the restart still runs but builds nothing new. setup3AControls applies the ratio
     * only on Android R or later.
     */
    override fun setZoom(zoom: Float) {
        synchronized(cameraStateLock) {
            captureSettings?.let {
                it.zoom = zoom
                previewConfigurationChanged = true
            }
            preview?.run {
                internalStartPreview(this)
            }
        }
    }

    /**
     * Sets the focus to infinity or default
     */
    override fun setFocusDistance(infinity: Boolean, focusDistance: Float) {
        if (isFocusDistanceSupported) {
            captureHandler?.post {
                synchronized(cameraStateLock) {
                    captureSettings?.run {
                        val fixed = configuration.supportedFocusModes.contains(CaptureSettings.AFMode.FIXED)

                        if (infinity) {
                            if (fixed) {
                                afMode = CaptureSettings.AFMode.FIXED
                                this.focusDistance = focusDistance
                            } else {
                                afMode = CaptureSettings.AFMode.FIXED_NOT_MANUAL
                                this.focusDistance = focusDistance
                            }
                        } else {
                            afMode = CaptureSettings.AFMode.CONTINUOUS_PICTURE
                        }

                        previewConfigurationChanged = true
                    }
                    preview?.run {
                        internalStartPreview(this)
                    }
                }
            }

        }
    }

    /**
     * True when either fixed focus mode is supported; for example, a camera listing only
     * FIXED_NOT_MANUAL still allows setting a focus distance.
     */
    override val isFocusDistanceSupported: Boolean get() {
        val fixed = configuration.supportedFocusModes.contains(CaptureSettings.AFMode.FIXED)
        val fixedNotManual = configuration.supportedFocusModes.contains(CaptureSettings.AFMode.FIXED_NOT_MANUAL)
        return fixed || fixedNotManual
    }

    /**
     * Takes one image from the reader and files it by its sensor timestamp: it joins a capture
     * already started or is parked as a placeholder until captureStarted. When acquiring fails
     * with IllegalStateException, both maps are cleared, pending captures are marked DROPPED and
     * the device goes to ERROR with ERROR_DROPPED.
     */
    override fun onImageAvailable(reader: ImageReader) {
        synchronized(cameraStateLock) {
            // A closed reader means the device was torn down, so the image is left in the reader.
            if (jpegImageReader?.getAndRetain() == null) {
                BrisariaLogger.w(
                    TAG,
                    "Paused the activity before we could save the image, ImageReader already closed.",
                    null
                )
                return
            }

            try {
                val image = reader.acquireNextImage()
                val timestamp = image.timestamp

                val capture = timestampMap.remove(timestamp)
                if (capture == null) {
                    captureNotStarted(image, timestamp)
                } else {
                    acquiredImage(capture, image, timestamp)
                }
            } catch (e: IllegalStateException) {
                BrisariaLogger.d(
                    TAG,
                    "Too many images queued for saving, dropping image (" + e.message + ")"
                )
                timestampMap.clear()
                captureMap.clear()

                checkReleaseLock(CaptureState.DROPPED)
                changeState(
                    CaptureDevice.State.ERROR,
                    CaptureDevice.Error.ERROR_DROPPED.code
                )
            }
        }
    }

    /**
     * Parks an image that arrived before onCaptureStarted in a placeholder capture with default
     * settings; captureStarted later moves the data onto the real capture with the same timestamp.
     */
    private fun captureNotStarted(image: Image, timestamp: Long) {
        val capture = CaptureImage(configuration.createCaptureSettings(), this)
        capture.data = image
        timestampMap[timestamp] = capture
        BrisariaLogger.d(
            TAG,
            "Could not find capture for image with timestamp: " + timestamp + " , adding to map, size: " + timestampMap.size
        )
    }

    /**
     * Attaches image data to its capture. If completion was already reported, the image is
     * reported now; if not, captureCompleted will report it because data is now set. Either way
     * dispatch is tried.
     */
    private fun acquiredImage(
        capture: CaptureImage,
        image: Image,
        timestamp: Long
    ) {
        // Attach the acquired image data to the capture
        BrisariaLogger.d(
            TAG,
            "Acquired image with timestamp: " + timestamp + ", " + (System.currentTimeMillis() - capture.startedAt) + " ms since trigger"
            )
        capture.data = image

        if (capture.state >= CaptureState.CAPTURE_COMPLETED) {
            super.internalOnImageAvailable(capture)
        } else {
            BrisariaLogger.d(
                TAG,
                "State in acquire is " + capture.state + ", data size null " + (capture.data == null)
            )
        }

        dispatchIfDone(capture)
    }

    /**
     * Dispatch needs both halves: result settings set by captureCompleted and image data set by
     * acquiredImage, and the capture not yet saved. For example, an image that comes before
     * completion returns false here, and the later captureCompleted call returns true. On success
     * it closes the reader wrapper that onImageAvailable took with getAndRetain.
     */
    private fun dispatchIfDone(image: CaptureImage): Boolean {
        BrisariaLogger.d(TAG, "dispatchIfDone " + image.id + ", bytes=" + image.data)
        if (image.properties.captureSettings == null || image.data == null ||
            image.isSaved
        ) {
            BrisariaLogger.d(
                TAG, String.format(
                    "Not dispatching for capture %s, data=%s, saved=%s, settings=%s",
                    image.id, image.data, image.isSaved, image.settings
                )
            )
            return false
        }


        jpegImageReader?.close()
        return true
    }

    /**
     * Camera device lifecycle callbacks, delivered on the looper given to openCamera.
     */
    inner class StateCallback : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            BrisariaLogger.d(
                TAG, "onOpened() for ${cameraDevice.id} state=$state"
            )

            // This method is called when the camera is opened.  We start camera preview here.
            synchronized(cameraStateLock) {
                // The device is stored before the state becomes OPENED, because
                // internalStartPreview runs only in OPENED and reads this device.
                device = cameraDevice
                changeState(CaptureDevice.State.OPENED, 0)

                preview?.run {
                    internalStartPreview(this)
                } ?: run {
                    // Shall never happen
                    BrisariaLogger.w(
                        TAG,
                        "Preview shall never be null when camera is opened",
                        CameraException("Preview is null on camera open")
                    )
                }
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            BrisariaLogger.d(
                TAG, "onDisconnected() for ${cameraDevice.id}"
            )
            // Release comes before the state change, so the permit is back by the time
            // DISCONNECTED is reported.
            releaseCamera(cameraDevice.id)
            changeState(CaptureDevice.State.DISCONNECTED, -1)
        }

        override fun onClosed(cameraDevice: CameraDevice) {
            BrisariaLogger.d(
                TAG, "onClosed() for ${cameraDevice.id}"
            )

            // Reached after device.close() as well; releaseCamera then finds the state already
            // closed or no matching device.
            releaseCamera(cameraDevice.id)
            changeState(CaptureDevice.State.CLOSED, -1)
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            BrisariaLogger.d(
                TAG,
                "onError: $error"
            )

            // The Camera2 error code itself is passed as the state's code.
            releaseCamera(cameraDevice.id)
            changeState(CaptureDevice.State.ERROR, error)
        }
    }

    companion object {
        private const val TAG = "Camera2CaptureDevice"
        /**
         * Writes auto control mode plus the settings' AE, AWB and AF modes into a builder. Focus
         * distance is written only for the two fixed AF modes, and the zoom ratio only when set
         * and on Android R or later, so older devices run at their default zoom.
         */
        private fun setup3AControls(
            captureSettings: CaptureSettings,
            builder: CaptureRequest.Builder
        ) {
            BrisariaLogger.d(
                TAG, "Setting control modes: " + captureSettings.afMode + ", " + captureSettings.aeMode + ", " + captureSettings.awbMode
            )
            // Enable auto (Auto colors/tint can be CONTROL_AWB_MODE_OFF)
            builder.set(
                CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO
            )
            builder.set(
                CaptureRequest.CONTROL_AE_MODE,
                captureSettings.aeMode.mode
            )
            builder.set(
                CaptureRequest.CONTROL_AWB_MODE,
                captureSettings.awbMode.mode
            )
            builder.set(
                CaptureRequest.CONTROL_AF_MODE,
                captureSettings.afMode.mode
            )

            if (captureSettings.afMode == CaptureSettings.AFMode.FIXED ||
                captureSettings.afMode == CaptureSettings.AFMode.FIXED_NOT_MANUAL) {
                builder.set(
                CaptureRequest.LENS_FOCUS_DISTANCE,
                captureSettings.focusDistance
                )
                BrisariaLogger.d(TAG, "Set focus to " + captureSettings.focusDistance)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                captureSettings.zoom?.let {
                    builder.set<Float>(
                        CaptureRequest.CONTROL_ZOOM_RATIO,
                        it
                    )
                }
            }
        }

        /**
         * Returns the back-facing camera whose zoom range starts lowest, which picks a wider lens
         * when one is exposed: with camera "0" at [1.0, 10.0] and camera "2" at [0.6, 8.0], it
         * returns "2". On ties, including every camera before Android R where each gets 1.0,
         * minByOrNull keeps the first in cameraIdList order. Returns null when no back camera
         * exists.
         */
        fun getBackFacingCamera(
            cm: CameraManager,
            cameraIds: Array<String>,
        ): String? {
            val cameraIdLowestZoomPairs = cameraIds
                .map { cameraId ->
                    Pair(cameraId, cm.getCameraCharacteristics(cameraId))
                }
                .filter { idCharacteristicPair ->
                    idCharacteristicPair.second.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK
                }
                .map {
                    BrisariaLogger.d(TAG, "Camera: " + it.first)
                    // SDK version might end up lower in min API level, but before R it is 1.0 by default
                    val zoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        it.second.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ?: Range(1f, 1f)
                    } else {
                        Range(1f, 1f)
                    }
                    BrisariaLogger.d(TAG, it.first + " available zooms: [" + zoom + "]")
                    Pair(it.first, zoom.lower)
                }

            return cameraIdLowestZoomPairs.minByOrNull {
                it.second
            }?.first
        }
    }
}
