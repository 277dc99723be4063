/*
 * Drives the camera screen's view model on Robolectric, feeding GPS fixes through the shadow
 * LocationManager and reading results back from the SDK's capture and image controllers. Every
 * test starts from openTheCamera, which grants permissions, adds a back camera and opens the
 * camera onto a laid-out preview before any click. A sequence is started and ended by two
 * captureClick calls. Between them, drive sends fixes and polls for saved images while it advances
 * the main looper in 200 ms steps. Some tests log in against LocalServer, which closeTheCamera
 * stops after disposing the camera.
 */
package app.brisaria.android.presentation.camera.viewmodel

import android.Manifest
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.StandInCamera
import app.brisaria.android.common.device.capture.StandInCameraDevice
import app.brisaria.android.common.device.capture.StandInCaptureSession
import app.brisaria.android.common.device.capture.StandInImageReader
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.model.blockedaddress.BlockedAddressImpl
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.camera.viewmodel.model.State
import com.brisaria.sdk.sequence.MLYImage
import com.facebook.soloader.SoLoader
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.Assert.assertTrue
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.old.account.BrisariaAccountManager
import com.brisaria.sdk.sequence.MLYCaptureState
import com.brisaria.sdk.upload.BrisariaUploadManagerImpl
import localserver.LocalServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class])
@LazyApplication(LazyLoad.ON)
class CameraScreenViewModelTest {
    /**
     * The first access to app puts SoLoader into test mode before the Robolectric application is
     * fetched, and gps reaches that application through it.
     */
    private val app by lazy { SoLoader.setInTestMode(); RuntimeEnvironment.getApplication() }
    private val gps by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }
    private val captures by lazy { MLYControllerProvider.provideMLYCaptureController().value }
    private val images by lazy { MLYControllerProvider.provideMLYImageController().value }
    /**
     * Built anew in each Before step, after the earlier capture ids have been recorded.
     */
    private lateinit var viewModel: CameraScreenViewModel
    // The SDK's database outlives a test in this sandbox: only captures made since the test began count.
    private lateinit var earlierCaptures: List<String>

    @Before
    fun openTheCamera() {
        // Both permissions are granted before the view model exists and before initCamera runs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        StandInCamera.addBackCamera(app)
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // The screen-dimming hint was seen before, so the first press starts the sequence.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("pref_mly_key_camera_first_time_screen_dimming", false).commit()
        // The ids are taken before the view model is created, and newCaptures filters against this
        // list.
        earlierCaptures = runBlocking { captures.getCaptures() }.map { it.id }
        viewModel = CameraScreenViewModel(app)
        // Order matters: initCamera, then openCamera on a preview laid out at 1280×720, then the
        // surface callback. Each step is followed by idle, so that posted work runs before the
        // next one.
        viewModel.initCamera()
        idle()
        val preview = PreviewTextureView(app).apply { layout(0, 0, 1280, 720) }
        viewModel.openCamera(preview)
        idle()
        // Calls the listener that openCamera set on the preview directly, with a new
        // SurfaceTexture of the layout size. The !! fails if openCamera set no listener.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
        idle()
    }

    @After
    fun closeTheCamera() {
        // Disposes through the current wrapper, which may be the delegating one a test put in its
        // place.
        viewModel.deviceWrapper.disposeCamera()
        LocalServer.stop()
    }

    /**
     * Advances the main looper by 200 ms of looper time and runs the tasks due in that span. It
     * does not wait for other threads, which is why waitUntil also sleeps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Accuracy is 4 m and both timestamps are current. The poor-accuracy test raises accuracy to
     * 50 on the returned object.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 4f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun newCaptures() = runBlocking { captures.getCaptures() }.filter { it.id !in earlierCaptures }

    private fun savedImages(): List<MLYImage> = runBlocking { newCaptures().flatMap { images.getImages(it.id) } }

    /** Runs the main looper and waits for the capture threads until [done] holds or ten seconds pass. */
    private fun waitUntil(done: () -> Boolean) {
        // The deadline is in wall-clock time. Each round also sleeps 50 ms of real time, so there
        // are at most 200 rounds.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
    }

    /** Sends each fix of [track] to the GPS, waiting for a picture after each, and gives the saved images. */
    private fun drive(track: List<Pair<Double, Double>>, picturesExpected: Boolean = true): List<MLYImage> {
        // After fix i, counting from 0, it waits for at least i+1 images, so three fixes expect
        // three pictures. If the deadline passes, it moves on and the caller's asserts report the
        // shortfall. With picturesExpected false, it only sleeps one real second per fix.
        track.forEachIndexed { i, (latitude, longitude) ->
            gps.simulateLocation(fix(latitude, longitude))
            idle()
            if (picturesExpected) waitUntil { savedImages().size > i } else Thread.sleep(1000)
        }
        return savedImages()
    }

    /**
     * Rounds each coordinate to four decimals: 52.52003 gives round(525200.3) = 525200, which is
     * 52.52. Small EXIF rounding therefore still equals the track. latLong!! throws if the file
     * has no GPS tags.
     */
    private fun ExifInterface.position() = latLong!!.map { Math.round(it * 10_000) / 10_000.0 }

    @Test
    fun aSequenceDrivenAlongATrackEndsAsACaptureOfJpegsAtThosePositions() {
        val track = listOf(52.5200 to 13.4000, 52.5201 to 13.4000, 52.5202 to 13.4000)
        // The first fix is delivered before the click, as well as again by drive.
        gps.simulateLocation(fix(track[0].first, track[0].second))
        viewModel.captureClick(State.ViewCamera)
        val saved = drive(track)
        // A second click, with whatever state the screen is in, ends the sequence; the screen must
        // then be back at ViewCamera.
        viewModel.captureClick(viewModel.screenState.value)

        assertEquals(State.ViewCamera, viewModel.screenState.value)
        assertEquals(1, newCaptures().size)
        // Each track pair becomes a two-element list to match position(). The order follows
        // savedImages: capture order, then image order from the controllers.
        assertEquals(track.map { listOf(it.first, it.second) }, saved.map { ExifInterface(it.path).position() })
        // Each picture is about 11 m from the one before.
        assertEquals(22f, viewModel.distanceCaptured.value, 1f)
        // Each picture keeps the time it was taken, which its file name also gives.
        val takenAt = SimpleDateFormat(CaptureImage.captureDateFormatString, Locale.US)
        // Each file name is parsed with the capture date format and compared with the stored
        // timestamp. The !! fails if a name does not parse.
        assertEquals(saved.map { takenAt.parse(File(it.path).nameWithoutExtension)!!.time }, saved.map { it.captureTimestampMillis })
    }

    /** Signs a user up on the local server, confirms the mail and logs in, as the authentication screens do. */
    private fun logIn() = runBlocking {
        // Started inside logIn, but closeTheCamera stops the server after every test, including
        // tests that never log in.
        val server = LocalServer.start()
        // Sets the private static field accountManager of BrisariaAccountManager to null through
        // reflection, before any account call in this test.
        BrisariaAccountManager::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        val auth = AuthenticationControllerImpl
        auth.moveForeground()
        // Polls up to 200 times at 25 ms, about five seconds, until encryptPassword returns text
        // with the prefix checked here. The !! fails on null, and register runs afterwards either
        // way.
        for (i in 0 until 200) { if (auth.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) break else Thread.sleep(25) }
        assertTrue(auth.register("cara", "cara@example.com", "cara-secret"))
        // The newest outbox mail to this address carries the link whose nonce query parameter
        // confirms the sign-up.
        val link = Uri.parse(server.outbox.last { it.to == "cara@example.com" }.link)
        auth.brisariaServerFacade.confirmEmailAfterSignUp("cara@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        assertTrue(auth.logIn("cara@example.com", "cara-secret", app) is AuthenticationController.LoginResult.Success)
        // logIn returns once currentUserFlow holds Ready with non-null data, or once ten seconds
        // have passed.
        waitUntil { (auth.currentUserFlow.value as? Resource.Ready)?.data != null }
    }

    private fun sequenceAlong(track: List<Pair<Double, Double>>): String {
        viewModel.captureClick(State.ViewCamera)
        drive(track)
        viewModel.captureClick(viewModel.screenState.value)
        // single() throws unless exactly one capture appeared since the Before step.
        return newCaptures().single().id
    }

    @Test
    fun aFinishedSequenceIsScheduledForUploadWhenTheSettingsAskForIt() {
        logIn()
        SettingsControllerImpl.getInstance().setAutomaticUploads(true)
        val id = sequenceAlong(listOf(40.4168 to -3.7038, 40.4169 to -3.7038))
        // A lambda, so that each call reads the unique upload work again.
        val uploads = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(BrisariaUploadManagerImpl.WORK_TAG).get() }
        waitUntil { uploads().isNotEmpty() }

        // The !! fails if no capture with that id is stored.
        assertEquals(MLYCaptureState.SCHEDULED, runBlocking { captures.getCapture(id) }!!.uploadState)
        // It waits for Wi-Fi (the default setting) and a charged battery.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uploads().map { it.state })
    }

    @Test
    fun aFinishedSequenceStaysLocalWithoutAutomaticUploads() {
        logIn()
        SettingsControllerImpl.getInstance().setAutomaticUploads(false)
        val id = sequenceAlong(listOf(41.3874 to 2.1686, 41.3875 to 2.1686))
        // Half a second of real time for any scheduling to happen before the state is read.
        Thread.sleep(500)

        assertEquals(MLYCaptureState.NONE, runBlocking { captures.getCapture(id) }!!.uploadState)
    }

    @Test
    fun aFixLessThanThreeMetresOnTakesNoNewPicture() {
        viewModel.captureClick(State.ViewCamera)
        drive(listOf(45.4642 to 9.1900))
        // About 1 m north of the first picture.
        val saved = drive(listOf(45.46421 to 9.1900), picturesExpected = false)

        assertEquals(1, saved.size)
    }

    @Test
    fun aFixOfPoorAccuracyPausesTheSequenceForTheGps() {
        viewModel.captureClick(State.ViewCamera)
        gps.simulateLocation(fix(50.0755, 14.4378).apply { accuracy = 50f })
        // No drive here: the test waits only for the wrapper's state and then checks that nothing
        // was saved.
        waitUntil { viewModel.deviceWrapper.autoSequenceState.value == CaptureDeviceWrapper.AutoSequenceState.GPS }

        assertEquals(CaptureDeviceWrapper.AutoSequenceState.GPS, viewModel.deviceWrapper.autoSequenceState.value)
        assertEquals(emptyList<MLYImage>(), savedImages())
    }

    @Test
    fun movingMoreThan300MetresFromTheLastPictureStartsANewCapture() {
        viewModel.captureClick(State.ViewCamera)
        // The second fix is about 440 m north of the first.
        drive(listOf(59.3293 to 18.0686, 59.3333 to 18.0686))

        // Expects two new captures with one image each, in the order getCaptures returns them.
        assertEquals(listOf(1, 1), newCaptures().map { runBlocking { images.getImages(it.id) }.size })
    }

    @Test
    fun aManualShotIsSavedWithTheCurrentPosition() {
        gps.simulateLocation(fix(48.8566, 2.3522))
        idle()
        // There is no captureClick: the shot takes the fix delivered just before it.
        viewModel.manualCaptureClick()
        waitUntil { savedImages().isNotEmpty() }

        assertEquals(State.ViewManualCaptureCamera, viewModel.screenState.value)
        assertEquals(listOf(listOf(48.8566, 2.3522)), savedImages().map { ExifInterface(it.path).position() })
    }

    @Test
    fun aZoomChangeReachesTheCameraOnceAfterTheScreenOpensItAgain() {
        val zooms = ArrayList<Float>()
        val wrapper = viewModel.deviceWrapper
        // The !! fails if the wrapper holds no device after the Before step.
        val camera = wrapper.device!!
        // Records each zoom that the screen applies to the camera.
        viewModel.deviceWrapper = object : CaptureDeviceWrapper by wrapper {
            override val device = object : CaptureDevice by camera {
                override fun setZoom(zoom: Float) { zooms.add(zoom); camera.setZoom(zoom) }
            }
        }
        // Two more openCamera calls on new previews after the swap, so the screen opens the camera
        // three times in this test.
        repeat(2) { viewModel.openCamera(PreviewTextureView(app)); idle() }
        val state = viewModel.zoomLevel.value!!
        // A level other than the selected one, so that selecting it is a change. first throws if
        // only one level exists.
        val other = state.availableZoomLevels.first { it != state.selectedZoomLevel }
        viewModel.selectZoomLevel(other)
        idle()

        // Exactly one setZoom with that zoom, however many times the camera was opened.
        assertEquals(1, zooms.count { it == other.zoom })
    }

    @Test
    fun nothingIsSavedNearABlockedAddress() {
        // The first two arguments are 13.41 and then 52.53, while the track passes latitude 52.53,
        // longitude 13.41. The wait ensures the address is stored before the sequence starts.
        BlockedAddressesControllerImpl.addBlockedAddress(BlockedAddressImpl(13.4100, 52.5300, "Home", "home", 0L))
        waitUntil { BlockedAddressesControllerImpl.blockedAddresses.value.isNotEmpty() }
        viewModel.captureClick(State.ViewCamera)
        // Two fixes at the blocked place. Each is followed by a real second, since no picture is
        // expected.
        val saved = drive(listOf(52.5300 to 13.4100, 52.5301 to 13.4100), picturesExpected = false)

        assertEquals(CaptureDeviceWrapper.AutoSequenceState.GEOFENCE, viewModel.deviceWrapper.autoSequenceState.value)
        assertEquals(emptyList<MLYImage>(), saved)
        // Removes the address so that it does not remain among the stored addresses afterwards.
        BlockedAddressesControllerImpl.removeBlockedAddress(BlockedAddressesControllerImpl.blockedAddresses.value.first())
    }
}
