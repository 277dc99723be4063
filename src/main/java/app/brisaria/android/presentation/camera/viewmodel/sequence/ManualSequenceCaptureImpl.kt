/*
 * Runs a sequence capture in which each shot is triggered by hand: manualCapture launches
 * takeCapture on captureScope, which checks pause state, location accuracy, blocked addresses and
 * free disk space, then may open a new sequence, fires the camera and waits for the matching
 * image. Device callbacks push images into imageQueue on their own threads, and
 * waitForCaptureAndSave drains that queue by image id before saving through ImageDataStoreSaver.
 * startCapture must run first so the device and location listeners are registered. stopCapture
 * reports the finished sequence and cancels pending work. imageNumber, lastCaptureTime, captureId
 * and cameraMutex are shared across these coroutines.
 */
package app.brisaria.android.presentation.camera.viewmodel.sequence

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.provider.Settings

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.device.capture.CaptureDevice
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
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.formatCaptureDate

import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.internal.utils.storage.ImagesExternalStore
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
import com.brisaria.sdk.sequence.MLYCapture

import java.io.File
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield

import org.jetbrains.annotations.Contract

/**
 * The context defaults to the application context and is used for the shared store and for reading
 * ANDROID_ID.
 */
class ManualSequenceCaptureImpl(
    private val captureDevice: CaptureDevice,
    private val context: Context = BrisariaApplication.appContext
) : SequenceCapture {

    companion object {
        private const val TAG = "ManualSequenceCapture"
        /**
         * The default pause in prepareToTheNextCapture, in milliseconds.
         */
        private const val SHORTEST_DELAY = 100L
        private const val MANUAL_CAPTURE_THREAD = "MlyManualCapture"
        /**
         * Compared with the write directory's free space shifted right by 20 bits, which turns
         * bytes into MiB.
         */
        private const val HARD_FREE_DISK_SPACE_LIMIT_IN_MB = 100L
        private const val MAX_MANUAL_CAPTURE_TIME_LIMIT_IN_MILLIS = 600_000 // 10 min
        /**
         * Caps both the number of images per sequence in captureBreak and the queue length in
         * addCapture.
         */
        private const val MAX_MANUAL_CAPTURE_SIZE = 1000
    }

    /**
     * A SupervisorJob keeps one failed capture coroutine from cancelling the others; with no
     * dispatcher given, launches run on Dispatchers.Default.
     */
    private val captureScope: CoroutineScope = CoroutineScope(SupervisorJob())
    /**
     * Taken with the running job as owner in isMinimumCaptureRequirementMet; released by
     * prepareToTheNextCapture, or forcibly by stopCapture.
     */
    private val cameraMutex = Mutex()
    private var captureDispatcher: ExecutorCoroutineDispatcher? = null

    /**
     * Images counted in the current sequence; reset when a new sequence is configured and reported
     * through onCaptureDone.
     */
    private val imageNumber = AtomicInteger(0)
    /**
     * Id of the current MLYCapture; null until the first sequence is configured and again after
     * stopCapture.
     */
    private var captureId: String? = null

    //  Listeners to the UI part
    private var captureListener: CaptureDeviceWrapper.CaptureListener? = null

    private val settingsController = SettingsControllerImpl.getInstance()
    private val imageFileDirectories = StorageUtils.getInstance().getImageFileDirectories(
        BrisariaApplication.appContext, settingsController.useSdCard.value
    )
    private val captureDirectory = imageFileDirectories.directoryToWrite
    private val captureDataStore: ImagesDataStore =
        if (settingsController.sharedStorageEnabled.value) ImagesExternalStore(
            context, settingsController.useSdCard.value
        )
        else ImagesFileBasedStore(imageFileDirectories.directoriesToScan, captureDirectory)
    private val imageSaver: ImageSaver = ImageDataStoreSaver(captureDataStore)
    private val captureController = MLYControllerProvider.provideMLYCaptureController().value

    /**
     * Zero means no open sequence. Otherwise it holds the sequence start or the startedAt of the
     * last shot, and captureBreak measures the ten-minute limit from it.
     */
    private var lastCaptureTime: Long = 0

    private var paused: Boolean = false
    /**
     * Written from device callbacks and read by the capture coroutine, so every access goes
     * through synchronized(imageQueue).
     */
    private val imageQueue: Queue<CaptureImage> = LinkedList()
    /**
     * Only captureBreak uses it, to check whether the next shot would pass the per-sequence cap.
     */
    private val imagesPerCapture: Int =
        if (DevelopmentMode.multiImageMode) DevelopmentMode.multiImageAmount
        else 1
    private var relaxedAccuracy = false

    //  Geofence variables here.
    private val blockedAddressesController: BlockedAddressesController =
        BlockedAddressesControllerImpl

    private val _autoSequenceState =
        MutableStateFlow(CaptureDeviceWrapper.AutoSequenceState.NONE)
    override val autoSequenceState: StateFlow<CaptureDeviceWrapper.AutoSequenceState> get() = _autoSequenceState

    /**
     * The cast throws ClassCastException unless the device is an AbstractCameraCaptureDevice; it
     * is first evaluated in startCapture.
     */
    private val locationTracker: LocationTracker by lazy(LazyThreadSafetyMode.NONE) {
        (captureDevice as AbstractCameraCaptureDevice).locationTracker
    }

    /**
     * Makes sure only one wait loop polls the requirements at a time; stopCapture clears it so a
     * running loop exits at its next check.
     */
    private var isMinCheckLoopActive: Boolean = false

    private val listeners: MutableList<SequenceCapture.SequenceCaptureListener> = mutableListOf()

    /**
     * Both callbacks do nothing; the listener is only added in startCapture and removed in
     * stopCapture.
     */
    private val locationListener = object : LocationTracker.Listener {
        override fun onLocationChanged(location: Location) {

        }

        override fun onLocationLost(provider: LocationTracker.Provider) {

        }
    }

    // This listener passes capture instances into internal queue
    private val deviceCaptureListener = object : CaptureDevice.CaptureListener {
        override fun onCaptureStarted(image: CaptureImage) {

        }

        override fun onCaptureCompleted(image: CaptureImage) {

        }

        override fun onCaptureFailed(image: CaptureImage, reason: String?) {
            addCapture(image)
        }

        override fun onImageAvailable(image: CaptureImage) {
            addCapture(image)
        }

        private fun addCapture(image: CaptureImage) {
            synchronized(imageQueue) {
                if (imageQueue.size <= MAX_MANUAL_CAPTURE_SIZE) imageQueue.add(image)
            }
        }
    }

    /**
     * Always returns true. Zeroing lastCaptureTime makes the first shot after a start open a new
     * sequence. Any previous dispatcher is closed before the new one replaces it.
     */
    override fun startCapture(captureListener: CaptureDeviceWrapper.CaptureListener): Boolean {
        BrisariaLogger.i("ManualSequenceCapture", "Starting a new capture")

        this.captureListener = captureListener
        locationTracker.addLocationListener(locationListener)
        captureDevice.addCaptureListener(deviceCaptureListener)

        lastCaptureTime = 0L
        //  manual capture runs on its own single thread
        val newDispatcher = newFixedThreadPoolContext(1, MANUAL_CAPTURE_THREAD)
        captureDispatcher?.close()
        captureDispatcher = newDispatcher
        captureScope.launch(newDispatcher) {
            _autoSequenceState.asMutable().emit(CaptureDeviceWrapper.AutoSequenceState.IN_PROGRESS)
        }
        return true
    }

    /**
     * Reports the open sequence before captureId is cleared, because afterwards there is no id
     * left to report.
     */
    override fun stopCapture() {
        BrisariaLogger.i(TAG, "Stopping a capture")

        locationTracker.removeLocationListener(locationListener)
        captureDevice.stopSequence()
        captureId?.let { id ->
            captureListener?.onCaptureDone(id, imageNumber.get())
        }
        captureId = null
        captureListener = null
        lastCaptureTime = 0

        captureDevice.removeCaptureListener(deviceCaptureListener)

        // Cancels waiting loops and pending waitForCaptureAndSave polls, so a job holding
        // cameraMutex may never reach prepareToTheNextCapture.
        captureScope.coroutineContext.cancelChildren()
        captureDispatcher?.close()
        captureDispatcher = null
        captureScope.launch {
            _autoSequenceState.asMutable().emit(
                CaptureDeviceWrapper.AutoSequenceState.NONE
            )
        }

        isMinCheckLoopActive = false
        // Releases the mutex whichever job holds it, which covers a holder cancelled just above.
        cameraMutex.tryUnlock()
    }

    override fun resumeCapture() {
        paused = false
    }

    override fun pauseCapture() {
        paused = true
    }

    override fun manualCapture() {
        captureScope.launch { takeCapture() }
    }

    override fun addListener(listener: SequenceCapture.SequenceCaptureListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: SequenceCapture.SequenceCaptureListener) {
        listeners.remove(listener)
    }

    /**
     * Unlocks only when this coroutine's job owns the mutex; a job that never got it leaves
     * another job's lock alone. The lock is released before the pause, so another tap can take the
     * camera during it.
     */
    private suspend fun prepareToTheNextCapture(delay: Long = SHORTEST_DELAY) {
        val owner = currentCoroutineContext()[Job]
        if (owner != null && cameraMutex.holdsLock(owner)) cameraMutex.unlock(owner)
        delay(delay)
    }

    private fun captureBreak(): Boolean {
        // With a multi-image amount of 5, 996 taken gives 996 + 5 = 1001 > 1000, so the next
        // capture opens a new sequence.
        val isSequenceImageLimitReached = imageNumber.get() + imagesPerCapture > MAX_MANUAL_CAPTURE_SIZE
        // Starts a new sequence when the next shot would pass the image cap or the last saved shot
        // (or the sequence start) is over ten minutes old. A zero lastCaptureTime also counts, so
        // the first shot after start or stop always opens a new sequence. With one image per
        // capture, 1000 taken gives 1000 + 1 > 1000, so a break.
        val isSequenceTimeLimitReached = ((lastCaptureTime == 0L) || (System.currentTimeMillis() - lastCaptureTime > MAX_MANUAL_CAPTURE_TIME_LIMIT_IN_MILLIS))

        return isSequenceImageLimitReached || isSequenceTimeLimitReached
    }

    @SuppressLint("HardwareIds")
    private suspend fun configureNewCapture(captureDevice: CaptureDevice) {
        // The date-based name is reused both for the MLYCapture and as the suffix of cameraUUID.
        val captureName = formatCaptureDate(System.currentTimeMillis())
        val currentCapture: MLYCapture = captureController.createCapture(captureName)
        val storageDirectory = File(currentCapture.privateFolderPath)
        val captureProperties = CaptureProperties()
        val sequenceUUID = currentCapture.id
        BrisariaLogger.v(TAG, "Configuring a new capture " + storageDirectory.path)
        captureProperties.storageDirectory = storageDirectory
        captureProperties.sequenceUUID = sequenceUUID
        captureProperties.cameraUUID =
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) + "_" + captureName

        // The device sequence is started before the previous sequence is reported and before the
        // counter is reset.
        captureDevice.startSequence(captureProperties)
        // Closes the previous sequence with its final count, before captureId and imageNumber are
        // overwritten.
        captureId?.let {
            captureListener?.onCaptureDone(it, imageNumber.get())
        }
        captureId = currentCapture.id
        imageNumber.set(0)
        lastCaptureTime = System.currentTimeMillis()
        AnalyticsManager.analytics.logManualCaptureTriggered()
    }

    //  check if it's possible to take a picture or not
    @Contract
    private suspend fun isMinimumCaptureRequirementMet(location: Location?): Boolean {
        //  checks on precision
        val accuracy = LocationAccuracy.fromLocation(location, relaxedAccuracy)
        // Starts at IN_PROGRESS, and each failed check is merged in through selectByPriority,
        // which picks the state that results.
        var newSequenceState = CaptureDeviceWrapper.AutoSequenceState.IN_PROGRESS
        if (!accuracy.satisfying()) {
            newSequenceState = newSequenceState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.GPS)
        }

        //  checks on geofence
        location?.takeIf { blockedAddressesController.isInBlockedRange(it) }?.let {
            newSequenceState = newSequenceState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.GEOFENCE)
        }

        //  check on space
        (captureDirectory.freeSpace shr 20).takeIf { it < HARD_FREE_DISK_SPACE_LIMIT_IN_MB }?.let {
            newSequenceState = newSequenceState.selectByPriority(CaptureDeviceWrapper.AutoSequenceState.NO_SPACE)
        }

        // Emits only on a change, so the repeated calls from the wait loop do not flood
        // collectors.
        if (_autoSequenceState.value != newSequenceState) {
            BrisariaLogger.d(TAG, "Pause reason $newSequenceState")
            _autoSequenceState.asMutable().emit(newSequenceState)
        }

        if (newSequenceState.isPaused()) {
            return false
        }
        // When checks pass, the result is whether this job got the camera lock; a tap whose job
        // finds the lock held gets false.
        return cameraMutex.tryLock(currentCoroutineContext()[Job])
    }

    /**
     * A tap that finds the camera paused or the checks failing never shoots. It either starts the
     * polling loop and waits until the checks pass, or, if a loop is already running, goes
     * straight to prepareToTheNextCapture.
     */
    private suspend fun takeCapture() {
        if (paused || !isMinimumCaptureRequirementMet(locationTracker.location)) {
            if (!isMinCheckLoopActive) {
                isMinCheckLoopActive = true
                while (!isMinimumCaptureRequirementMet(locationTracker.location)) {
                    if (!isMinCheckLoopActive) break
                    delay(100)
                }
                // A passing check inside the loop may have taken the mutex, and
                // prepareToTheNextCapture below releases it.
                isMinCheckLoopActive = false
            }
        } else {
            if (captureBreak()) {
                BrisariaLogger.i("Breaking a capture")
                configureNewCapture(captureDevice)
            }
            // Incremented before the camera is fired, so the count includes shots for which
            // capture returns null.
            imageNumber.incrementAndGet()
            val uuid: String = UUID.randomUUID().toString()
            // A random UUID names the shot, so waitForCaptureAndSave can pick this image out of
            // the shared queue.
            val capture = capture(uuid, captureDevice)
            if (capture != null) {
                val savedImage = waitForCaptureAndSave(uuid)
                // Runs even when saving failed, so the ten-minute window restarts from every shot
                // the device accepted.
                lastCaptureTime = capture.startedAt
                if (savedImage.isSaved) {
                    listeners.forEach {
                        it.onForceCaptureSaved()
                    }
                }
            }
        }
        prepareToTheNextCapture()
    }

    /**
     * Polls the queue every 50 ms and drops any image whose id does not match. There is no
     * timeout, so only a match or cancellation ends the loop.
     */
    private suspend fun waitForCaptureAndSave(imageId: String): CaptureImage {
        BrisariaLogger.v(TAG, "waiting for $imageId")
        do {
            val capturedImage = synchronized(imageQueue) { imageQueue.poll() }
            if (capturedImage == null) {
                delay(50)
            } else if (capturedImage.id == imageId) {
                // yay, we got you
                BrisariaLogger.d(
                    TAG,
                    "Shot ready " + capturedImage.id + ", capture created at " + capturedImage.startedAt
                )

                try {
                    // a cancelled job stops here instead of saving
                    yield()
                    saveCapture(capturedImage)
                } catch (e: CancellationException) {
                    // kotlinx CancellationException extends IllegalStateException, so without this
                    // rethrow the next catch would swallow cancellation.
                    throw e
                } catch (e: IllegalStateException) {
                    BrisariaLogger.i(TAG, "Can't finish file save", e)
                    // On a save error the image is still returned, with isSaved left false, so no
                    // listener is notified.
                    return capturedImage
                }

                return capturedImage
            }
        } while (true)
    }

    /**
     * Skips images without capture settings or data, and images already saved. isSaved is set only
     * after the saver returns true.
     */
    private suspend fun saveCapture(image: CaptureImage) {
        if ((image.properties.captureSettings == null)
            || (image.data == null)
            || image.isSaved
        ) {
            BrisariaLogger.d(
                TAG, String.format(
                    "Not saving capture %s, data=%s, saved=%s, settings=%s",
                    image.id,
                    image.data,
                    image.isSaved,
                    image.properties.captureSettings
                )
            )
            return
        }
        // When no sequence has been configured, an empty id is passed to the saver.
        val result = imageSaver.save(image, captureId ?: "")
        if (!result) {
            BrisariaLogger.v(TAG, "Capture save failed")
            return
        }
        image.isSaved = true
        if (PlaygroundManagerImpl.isEnabled()) {
            // Missing location fields are sent as 0.0.
            PlaygroundManagerImpl.lifecycle.onImageCaptured(
                image.file,
                image.properties.location?.latitude ?: 0.0,
                image.properties.location?.longitude ?: 0.0,
                image.properties.location?.altitude ?: 0.0,
                image.properties.azimuth
            )
        }
        BrisariaLogger.v(
            TAG,
            "Capture saved after " + (System.currentTimeMillis() - image.startedAt) + " mls"
        )
    }

    /**
     * Returns null when the device is CLOSED, NONE or DESTROYED, or when it throws
     * CameraException; otherwise it returns the device's result.
     */
    private fun capture(imageId: String, captureDevice: CaptureDevice): CaptureImage? {
        BrisariaLogger.v(TAG, "Capture with CaptureID: $imageId")
        try {
            if (captureDevice.state == CaptureDevice.State.CLOSED
                || captureDevice.state == CaptureDevice.State.NONE
                || captureDevice.state == CaptureDevice.State.DESTROYED
            ) {
                BrisariaLogger.d(TAG, "Wrong camera state")
            } else {
                return captureDevice.capture(imageId)
            }
        } catch (ex: CameraException) {
            BrisariaLogger.d(TAG, "CameraException in capture() " + ex.message)
        }
        BrisariaLogger.d(TAG, "Capture failed")
        return null
    }

    /**
     * kotlinx Mutex.unlock throws IllegalStateException on an unlocked mutex, so the state is
     * checked first.
     */
    private fun Mutex.tryUnlock() {
        if (isLocked) {
            unlock()
        }
    }
}
