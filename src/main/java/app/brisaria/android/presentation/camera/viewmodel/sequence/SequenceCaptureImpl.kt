/*
 * Drives an automatic image sequence on a CaptureDevice, deciding when to take each shot from
 * location, heading, speed, disk space and blocked areas, and saving the images into per-capture
 * folders. startCapture opens a capture through the capture controller and runs one of two loops
 * on a private single-thread dispatcher. In normal mode each shot is waited for and saved inline.
 * In map-building mode shots are taken at a fixed frame rate and handed through mapBuildingQueue
 * to a second coroutine that saves them. Device callbacks feed imageQueue, lastSavedCapture feeds
 * the distance and break checks, and stopCapture cancels everything and reports the finished
 * capture.
 */
package app.brisaria.android.presentation.camera.viewmodel.sequence

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.provider.Settings

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.camera.AbstractCameraCaptureDevice
import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.capture.camera.implementation.camera2.io.ImageDataStoreSaver
import app.brisaria.android.common.device.capture.camera.implementation.camera2.io.ImageSaver
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.capture.capture.CaptureProperties
import app.brisaria.android.common.device.development.DevelopmentMode
import app.brisaria.android.common.device.location.LocationAccuracy
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesController
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.playground.PlaygroundManager
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.formatCaptureDate

import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.internal.utils.storage.ImagesExternalStore
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore

import java.io.File
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

import org.jetbrains.annotations.Contract

/**
 * Requires captureDevice to be an AbstractCameraCaptureDevice, because locationTracker is obtained
 * by casting it on first use. startCapture must run before stopCapture, manualCapture or the pause
 * calls have any effect on a loop.
 */
class SequenceCaptureImpl constructor(
    private val captureDevice: CaptureDevice,
    private val context: Context = BrisariaApplication.appContext
) : SequenceCapture {
    /**
     * SupervisorJob keeps a failure in one loop coroutine from cancelling its sibling, and
     * stopCapture cancels only the children so the scope itself stays usable for the next start.
     */
    private val captureScope = CoroutineScope(SupervisorJob())
    /**
     * Id of the capture currently being filled; null before configureNewCapture runs and after
     * stopCapture, in which case saveCapture saves under an empty id.
     */
    private var captureId: String? = null
    /**
     * Counts shots requested in the current capture, advanced by imagesPerCapture before each shot
     * and reset by configureNewCapture; reported through onCaptureDone and compared with
     * MAX_CAPTURE_SIZE and MAX_CAPTURE_SIZE_FOR_MAP_BUILDING.
     */
    private var imageNumber = 0
    /**
     * Set only by saveCapture after a successful write; it is the reference point for the
     * distance, rotation and 300 m break checks, so null means the next shot is always allowed.
     */
    private var lastSavedCapture: CaptureImage? = null
    private var lastShotCapture: CaptureImage? = null
    private var captureListener : CaptureDeviceWrapper.CaptureListener? = null
    private var captureDispatcher : ExecutorCoroutineDispatcher? = null
    /**
     * Works as a camera-busy flag rather than a scoped lock: isMinimumCaptureRequirementMet takes
     * it with tryLock, and prepareToTheNextCapture or stopCapture release it through tryUnlock.
     */
    private val cameraMutex = Mutex()
    private val settingsController = SettingsControllerImpl.getInstance()
    private val imageFileDirectories = StorageUtils.getInstance().getImageFileDirectories(
        BrisariaApplication.appContext,
        settingsController.useSdCard.value)
    private val captureDirectory = imageFileDirectories.directoryToWrite
    /**
     * Chooses where images are written: shared external storage when enabled in settings,
     * otherwise files under the app's image directories with captureDirectory as the write target.
     */
    private val captureDataStore : ImagesDataStore = if (settingsController.sharedStorageEnabled.value!!) {
        ImagesExternalStore(
            context,
            settingsController.useSdCard.value!!
        )
    } else {
        ImagesFileBasedStore(
            imageFileDirectories.directoriesToScan,
            captureDirectory
        )
    }
    private val imageSaver : ImageSaver = ImageDataStoreSaver(captureDataStore)
    private val captureController = MLYControllerProvider.provideMLYCaptureController().value
    /**
     * Filled by deviceCaptureListener and drained by the loops; every access is wrapped in
     * synchronized on the queue object itself.
     */
    private val imageQueue : Queue<CaptureImage> = LinkedList()
    /**
     * Hand-off from autoFpsLoop to saveCapturesInBackgroundForMapBuilding, guarded the same way as
     * imageQueue.
     */
    private val mapBuildingQueue : Queue<CaptureImage> = LinkedList()
    private var timeBetweenImages = 0
    /**
     * With multi-image mode each loop iteration advances imageNumber by several images instead of
     * one.
     */
    private val imagesPerCapture = if (DevelopmentMode.multiImageMode) DevelopmentMode.multiImageAmount else 1
    private val imageAngleThreshold = IMAGE_ANGLE_THRESHOLD_DEGREES
    private val distanceMode = true
    private var forceCapture : Boolean = false
    private var isInfinityFocusEnabled = false
    private var relaxedAccuracy = false
    private val blockedAddressesController : BlockedAddressesController = BlockedAddressesControllerImpl
    private var paused = false

    /**
     * LazyThreadSafetyMode.NONE means the first access performs the cast without synchronization;
     * it is first touched in startCapture.
     */
    private val locationTracker: LocationTracker by lazy(LazyThreadSafetyMode.NONE) { (captureDevice as AbstractCameraCaptureDevice).locationTracker }

    override val autoSequenceState : StateFlow<CaptureDeviceWrapper.AutoSequenceState> =
     MutableStateFlow(CaptureDeviceWrapper.AutoSequenceState.NONE)

    private val listeners = mutableListOf<SequenceCapture.SequenceCaptureListener>()

    private val locationListener = object : LocationTracker.Listener {
        override fun onLocationChanged(location: Location) {
        }

        override fun onLocationLost(provider: LocationTracker.Provider) {
        }
    }

    /**
     * Bridges device callbacks into imageQueue so the capture loops can pick images up by id.
     */
    private val deviceCaptureListener = object: CaptureDevice.CaptureListener{

        override fun onCaptureStarted(image: CaptureImage) {
        }

        override fun onCaptureCompleted(image: CaptureImage) {
        }

        // Failed shots are queued too, so a loop waiting for that id stops polling; saveCapture
        // then skips them when they lack data or capture settings.
        override fun onCaptureFailed(image: CaptureImage, reason: String?) {
            addImage(image)
        }

        override fun onImageAvailable(image: CaptureImage) {
            addImage(image)
        }

        private fun addImage(image: CaptureImage) {
            synchronized(imageQueue) {
                // Once more than MAX_CAPTURE_SIZE images are waiting, new ones are dropped
                // silently.
                if (imageQueue.size <= MAX_CAPTURE_SIZE)
                    imageQueue.add(image)
            }
        }
    }

    /**
     * Registers the listeners, replaces any previous dispatcher with a new one-thread pool and
     * launches the loops on it, so both coroutines take turns at suspension points on the same
     * thread. Returns true in every case.
     */
    override fun startCapture(captureListener: CaptureDeviceWrapper.CaptureListener) : Boolean{
        BrisariaLogger.i(TAG, "Starting a new capture")
        val shouldBuildMap = PlaygroundManagerImpl.isAvailable(PlaygroundManager.Companion.Feature.MAP_BUILDING)
        this.captureListener = captureListener
        locationTracker.addLocationListener(locationListener)
        captureDevice.addCaptureListener(deviceCaptureListener)

        val captureDispatcher = newFixedThreadPoolContext(1, CAPTURES_THREAD)
        // Closing the old pool before reassigning avoids leaking its thread when startCapture is
        // called twice.
        this.captureDispatcher?.close()
        this.captureDispatcher = captureDispatcher
        if (shouldBuildMap) {
            captureScope.launch(captureDispatcher) {
                saveCapturesInBackgroundForMapBuilding()
            }
        }
        // The capture must be configured before IN_PROGRESS is emitted and before the first loop
        // iteration, so captureId and the device sequence exist when shots start.
        captureScope.launch(captureDispatcher) {
            configureNewCapture(captureDevice)
            autoSequenceState.asMutable().emit(CaptureDeviceWrapper.AutoSequenceState.IN_PROGRESS)
            delay(SHORTEST_DELAY)
            if (shouldBuildMap) {
                autoFpsLoop()
            } else {
                autoCaptureLoop()
            }
        }
        return true
    }

    /**
     * Reports the current capture as done before clearing its id, then cancels both loops and
     * closes the dispatcher thread.
     */
    override fun stopCapture() {
        locationTracker.removeLocationListener(locationListener)
        captureDevice.stopSequence()
        if (captureId != null && captureListener != null)
            captureListener?.onCaptureDone(captureId!!, imageNumber)
        captureId = null
        captureListener = null
        lastSavedCapture = null
        lastShotCapture = null
        captureDevice.removeCaptureListener(deviceCaptureListener)
        forceCapture = false
        captureScope.coroutineContext.cancelChildren()
        captureDispatcher?.close()
        captureDispatcher = null
        // Launched without a dispatcher, so the NONE emission runs on the default dispatcher and
        // is not affected by the pool that was just closed.
        captureScope.launch {
            autoSequenceState.asMutable().emit(CaptureDeviceWrapper.AutoSequenceState.NONE)
        }
        // Releases the camera flag in case a loop was cancelled while holding it, so the next
        // startCapture can lock it.
        cameraMutex.tryUnlock()
    }

    override fun resumeCapture() {
        paused = false
    }

    override fun pauseCapture() {
        paused = true
    }

    override fun manualCapture() {
        // Read in autoCaptureLoop to skip the distance and rotation checks for one shot; cleared
        // there after that shot is saved.
        forceCapture = true
    }

    override fun addListener(listener: SequenceCapture.SequenceCaptureListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: SequenceCapture.SequenceCaptureListener) {
        listeners.remove(listener)
    }

    /**
     * Every path to the next iteration goes through here, so the camera flag taken in
     * isMinimumCaptureRequirementMet is always released before waiting.
     */
    private suspend fun prepareToTheNextCapture(delay: Long = SHORTEST_DELAY) {
        cameraMutex.tryUnlock()
        delay(delay)
    }

    /**
     * Returns true when the next shot would exceed MAX_CAPTURE_SIZE or the device has moved more
     * than CAPTURE_BREAK_CONDITION_IN_METERS from the last saved image. Example: imageNumber 1000
     * with one image per capture gives 1001 > 1000, so a new capture starts. A missing current
     * location or no saved image yields false.
     */
    private fun captureBreak() : Boolean {
        if (imageNumber + (imagesPerCapture) > MAX_CAPTURE_SIZE){
            return true
        }
        val currentLocation = locationTracker.location
        return currentLocation?.run {
            val captureLocation = lastSavedCapture?.properties?.location
            captureLocation?.let {
                currentLocation.distanceTo(captureLocation) > CAPTURE_BREAK_CONDITION_IN_METERS
            } ?:false
        } ?: false
    }

    @SuppressLint("HardwareIds")
    private suspend fun configureNewCapture(captureDevice: CaptureDevice) {
        val timestamp = formatCaptureDate(System.currentTimeMillis())
        val currentCapture = captureController.createCapture(timestamp)
        val props = CaptureProperties()
        val captureDirectory = File(currentCapture.privateFolderPath)
        BrisariaLogger.v(TAG, "Configuring a new capture ${captureDirectory.path}")
        props.storageDirectory = captureDirectory
        // The camera id combines the device's ANDROID_ID with the capture timestamp, joined by an
        // underscore.
        props.cameraUUID =
                (Settings.Secure.getString(
                    context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) + "_" + timestamp)
        props.sequenceUUID = currentCapture.id
        captureDevice.startSequence(props)
        // Reporting happens after startSequence but before captureId changes, so the listener
        // receives the old id together with its final image count.
        if (captureId != null && captureListener != null)
            captureListener?.onCaptureDone(captureId!!, imageNumber)
        captureId = currentCapture.id
        imageNumber = 0
        lastSavedCapture = null
        lastShotCapture = null
    }

    @Contract
    private suspend fun isMinimumCaptureRequirementMet(location: Location?) : Boolean {
        val acceptedAccuracy = LocationAccuracy.fromLocation(location, relaxedAccuracy)
        var pauseState = CaptureDeviceWrapper.AutoSequenceState.IN_PROGRESS
        if(!acceptedAccuracy.satisfying()) {
            pauseState = pauseState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.GPS)
        }
        location?.let {
            if (blockedAddressesController.isInBlockedRange(location)){
                pauseState  = pauseState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.GEOFENCE)
            }
        }
        // shr 20 converts bytes to MiB, so 150 MiB free passes and 80 MiB free gives NO_SPACE.
        if(captureDirectory.freeSpace shr 20 < HARD_FREE_DISK_SPACE_LIMIT_IN_MB){
            pauseState  = pauseState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.NO_SPACE)
        }
        if(autoSequenceState.value != pauseState){
            BrisariaLogger.d(TAG, "Pause reason $pauseState")
            autoSequenceState.asMutable().emit(pauseState)
        }
        if (pauseState.isPaused())
            return false
        return cameraMutex.tryLock()
    }

    /**
     * True only when the fix reports a speed above HIGH_SPEED_THRESHOLD_METERS_PER_SECOND; it also
     * selects reduced image quality in capture.
     */
    private fun isHighSpeed(location: Location?) : Boolean {
        return location?.let {
            return location.hasSpeed() && location.speed > HIGH_SPEED_THRESHOLD_METERS_PER_SECOND
        } ?: false
    }

    /**
     * Decides whether the device has moved or turned enough since the last saved image. Returns
     * true right away when there is no saved image or it has no location.
     */
    private fun checkCaptureConditions(currentLocation: Location): Boolean {
        if(PlaygroundManagerImpl.capabilities.preventSequenceLoopUnlessForced()){
            return false
        }
        val capture = lastSavedCapture ?: return true
        val lastLocation = capture.properties.location ?: return true
        if (distanceMode) {
            // by distance
            val distance = currentLocation.distanceTo(lastLocation)
            val byDistanceCondition =
                if (isHighSpeed(currentLocation)){
                    distance > PICTURE_HIGH_SPEED_THRESHOLD_DISTANCE_IN_METERS
                } else {
                    distance > PICTURE_DEFAULT_THRESHOLD_DISTANCE_IN_METERS
                }
            val offset = captureDevice.configuration.offset
            // With a direction offset and a GPS bearing, the heading is bearing plus offset modulo
            // 360; otherwise the device compass azimuth is used.
            var currAz =
                if (offset is Configuration.Offset.DirectionOffset && currentLocation.hasBearing())
                    (currentLocation.bearing.toInt() + offset.offset) % 360
                else captureDevice.orientation.azimuth.value.toInt()
            val oldAz = capture.properties.azimuth.toInt()
            // Takes the shorter way round the circle: current 350 and old 10 give abs(340) = 340,
            // then min(340, 20) = 20, which is not above the 20° threshold, so rotation alone does
            // not trigger a shot.
            val azDiff = abs(currAz - oldAz) % 360
            val byRotationThreshold = min(azDiff, 360 - azDiff) > imageAngleThreshold
            return byDistanceCondition  || byRotationThreshold
        } else {
            // by time
            val timeSinceLastCapture = System.currentTimeMillis() - capture.properties.timeOfCapture
            return timeSinceLastCapture > timeBetweenImages
        }
    }

    /**
     * Map-building loop: shoots roughly every MAP_BUILDING_DELAY_BETWEEN_FRAMES without the
     * distance checks and queues each delivered image for the background saver.
     */
    private suspend fun autoFpsLoop() {
        while(true) {
            if(paused) {
                prepareToTheNextCapture()
                continue
            }
            val location = locationTracker.location
            if(!isMinimumCaptureRequirementMet(location)) {
                prepareToTheNextCapture()
                continue
            }
            imageNumber += imagesPerCapture
            val id = UUID.randomUUID().toString()
            val shot = capture(id, captureDevice, isHighSpeed(location))
            if (shot != null) {
                var capturedImage : CaptureImage? = null
                // Polls every 50 ms until the image with this shot's id arrives, removing only
                // that entry and leaving other queued images in place.
                while (capturedImage == null) {
                    capturedImage = synchronized(imageQueue) {
                        val capturedImage = imageQueue.firstOrNull { it.id == shot.id }
                        capturedImage?.run {
                            imageQueue.remove(capturedImage)
                        }
                        capturedImage
                    }
                    if (capturedImage == null)
                        delay(50)
                }
                synchronized(mapBuildingQueue) {
                    mapBuildingQueue.add(capturedImage)
                }
                BrisariaLogger.d(TAG, "Capture ${capturedImage.id} available")
            }
            lastShotCapture = shot
            val now = System.currentTimeMillis()
            // Waits for the rest of the 250 ms frame counted from the shot's start. When no shot
            // was returned, startedAt falls back to now, so a whole frame is waited.
            prepareToTheNextCapture((MAP_BUILDING_DELAY_BETWEEN_FRAMES - (now - (lastShotCapture?.startedAt ?: now))).coerceIn(0L, MAP_BUILDING_DELAY_BETWEEN_FRAMES))
        }
    }

    /**
     * Normal loop: shoots only when requirements and movement conditions are met, or when forced,
     * splits the capture when captureBreak says so, and saves each image before the next
     * iteration.
     */
    private suspend fun autoCaptureLoop(){
        while(true){
            if(paused){
                prepareToTheNextCapture()
                continue
            }
            val location = locationTracker.location
            val isCaptureRequirementMet = isMinimumCaptureRequirementMet(location) && ( checkCaptureConditions(location!!) || forceCapture )
            if(!isCaptureRequirementMet) {
                prepareToTheNextCapture()
                continue
            }
            // The split happens before imageNumber is incremented, so the first shot of the new
            // capture counts as 1.
            if(captureBreak()){
                BrisariaLogger.i("Breaking a capture")
                configureNewCapture(captureDevice)
            }
            imageNumber += imagesPerCapture
            val id = UUID.randomUUID().toString()
            val shot = capture(id, captureDevice, isHighSpeed(location))
            shot?.run {
                // Blocks this loop until the image is saved, so at most one shot is in flight at a
                // time.
                waitForCaptureAndSave(id)
                if (forceCapture) {
                    forceCapture = false
                    listeners.forEach {
                        it.onForceCaptureSaved()
                    }
                }
            }
            updateInfinityFocus(location)
            prepareToTheNextCapture()
        }
    }

    /**
     * Consumer for mapBuildingQueue. The size is read after polling, so with 12 queued the poll
     * leaves 11 > IMAGES_QUERY_BUFFER_SIZE and that polled image is logged and discarded instead
     * of saved, letting the backlog shrink.
     */
    private suspend fun saveCapturesInBackgroundForMapBuilding() {
        while (true) {
            val shot = synchronized(mapBuildingQueue) {
                mapBuildingQueue.poll()
            }
            val mapImages = mapBuildingQueue.size
            if (shot != null && mapImages <= IMAGES_QUERY_BUFFER_SIZE) {
                BrisariaLogger.d(
                    TAG,
                    "Shot ready ${shot.id}, capture created at ${shot.startedAt}"
                )
                try {
                    // Starts a new capture once more than MAX_CAPTURE_SIZE_FOR_MAP_BUILDING images
                    // were taken, before saving the current image into it.
                    if (imageNumber > MAX_CAPTURE_SIZE_FOR_MAP_BUILDING)
                        configureNewCapture(captureDevice)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IllegalStateException) {
                    BrisariaLogger.i(TAG, "Can't finish file save", e)
                    continue
                }
                try {
                    saveCapture(shot)
                    delay(50)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IllegalStateException) {
                    BrisariaLogger.i(TAG, "Can't finish file save", e)
                }
            } else {
                if (mapImages > IMAGES_QUERY_BUFFER_SIZE) {
                    BrisariaLogger.w(
                        TAG,
                        "Skipping a capture over buffer's capacity, buffer size: $mapImages"
                    )
                }
                delay(300L)
            }
        }
    }

    /**
     * Polls imageQueue in 50 ms steps until the image with imageId is found; images with other ids
     * polled along the way are removed without being saved. The found image is then saved and
     * returned.
     */
    private suspend fun waitForCaptureAndSave(imageId: String): CaptureImage {
        BrisariaLogger.v(TAG, "waiting for $imageId")
        var shot : CaptureImage? = null
        do {
            shot = synchronized(imageQueue) {
                imageQueue.poll()
            }
            if (shot == null)
                delay(50)
        } while (shot?.id != imageId)
        val imageCaptured = shot
        BrisariaLogger.d(
            TAG,
        "Shot ready ${imageCaptured.id}, capture created at ${imageCaptured.startedAt}"
        )
        try {
            // yield gives the other coroutine on the single capture thread a turn and is a
            // cancellation point before the write.
            yield()
        } catch (e: IllegalStateException) {
            BrisariaLogger.i(TAG, "Can't finish file save", e)
            return imageCaptured
        }
        try {
            saveCapture(imageCaptured)
        } catch (e: IllegalStateException) {
            BrisariaLogger.i(TAG, "Can't finish file save", e)
            return imageCaptured
        }
        return imageCaptured
    }

    private suspend fun saveCapture(image: CaptureImage) {
        // Images lacking capture settings or data, or already saved, are skipped without error.
        val openCameraResult = (image.properties.captureSettings == null || image.data == null || image.isSaved)
        if (openCameraResult){
            BrisariaLogger.d(
                TAG,
                String.format(
                    "Not saving capture %s, data=%s, saved=%s, settings=%s",
                    image.id,
                    image.data,
                    image.isSaved,
                    image.properties.captureSettings
                )
            )
            return
        }
        val imageSaved = imageSaver.save(image, captureId ?: "")
        if (!imageSaved) {
            BrisariaLogger.v(TAG, "Capture save failed")
            return
        }
        // Only a successful write marks the image saved and moves lastSavedCapture, so failed
        // saves do not reset the distance reference.
        image.isSaved = true
        lastSavedCapture = image
        if (PlaygroundManagerImpl.isEnabled())
            // Missing location values are sent as 0.0 for latitude, longitude and altitude.
            PlaygroundManagerImpl.lifecycle
                .onImageCaptured(
                    image.file, image.properties.location?.latitude ?: 0.0,
                    image.properties.location?.longitude ?: 0.0, image.properties.location?.altitude ?: 0.0,
                    image.properties.azimuth
                )
        BrisariaLogger.v(
            TAG,
            "Capture saved after ${System.currentTimeMillis() - image.startedAt} mls"
        )
        return
    }

    /**
     * Calls the device only when its state is not CLOSED, NONE or DESTROYED; a CameraException or
     * a bad state is logged and yields null, which the loops treat as no shot.
     */
    private fun capture(imageId: String, captureDevice: CaptureDevice, reducedImageQuality: Boolean) : CaptureImage? {
        BrisariaLogger.v(TAG, "Capture with CaptureID: $imageId")
        try{
            if(captureDevice.state != CaptureDevice.State.CLOSED &&
                    captureDevice.state != CaptureDevice.State.NONE &&
                    captureDevice.state != CaptureDevice.State.DESTROYED) {
                return captureDevice.capture(imageId, reducedImageQuality)
            } else {
                BrisariaLogger.d(TAG, "Wrong camera state")
            }
        } catch(e: CameraException)
        {
            BrisariaLogger.d(TAG, "CameraException in capture() ${e.message}")
        }

        BrisariaLogger.d(TAG, "Capture failed")
        return null
    }

    /**
     * Mutex.unlock throws on an unlocked mutex, and this mutex has no owner token, so checking
     * isLocked lets any path release it repeatedly without failing.
     */
    private fun Mutex.tryUnlock() {
        if (this.isLocked)
            this.unlock()
    }


    /**
     * isInfinityFocusEnabled is only ever set to true here, so the focus change is applied at most
     * once per instance, the first time the user setting is on and speed exceeds the threshold.
     */
    private fun updateInfinityFocus(location: Location?) {
        val infinityFocusEnabledByUser = settingsController.useInfinityFocusWhileDriving.value
        val isDrivingTooFast = location?.run { hasSpeed() && speed > INFINITY_FOCUS_SPEED_THRESHOLD_METERS_PER_SECOND } ?:false
        val shouldBeApplied = infinityFocusEnabledByUser && isDrivingTooFast && !isInfinityFocusEnabled
        if(shouldBeApplied) {
            isInfinityFocusEnabled = true
            // The focus value is the smaller of 0.1 and the device's minFocusDistance.
            captureDevice.setFocusDistance(true,
                min(0.1f, captureDevice.configuration.minFocusDistance))
        }
    }

    companion object {

        private const val TAG = "SequenceCapture"

        // 100 millis
        private const val SHORTEST_DELAY = 100L

        private const val CAPTURES_THREAD = "MlyCapture"

        private const val PICTURE_HIGH_SPEED_THRESHOLD_DISTANCE_IN_METERS = 20.0f

        // 3 meters
        private const val PICTURE_DEFAULT_THRESHOLD_DISTANCE_IN_METERS = 3.0f

        // 50 km/h
        private const val HIGH_SPEED_THRESHOLD_METERS_PER_SECOND = 13.9

        private const val CAPTURE_BREAK_CONDITION_IN_METERS = 300

        private const val IMAGE_ANGLE_THRESHOLD_DEGREES = 20

        // 15 km/h
        private const val INFINITY_FOCUS_SPEED_THRESHOLD_METERS_PER_SECOND = 4.16

        private const val HARD_FREE_DISK_SPACE_LIMIT_IN_MB = 100L

        private const val MAX_CAPTURE_SIZE = 1000

        private const val MAX_CAPTURE_SIZE_FOR_MAP_BUILDING = 500

        private const val IMAGES_QUERY_BUFFER_SIZE = 10

        private const val MAP_BUILDING_FPS = 4

        /**
         * 1000 / 4 gives 250 ms per frame in autoFpsLoop.
         */
        private const val MAP_BUILDING_DELAY_BETWEEN_FRAMES = 1000L / MAP_BUILDING_FPS
    }
}
