package app.brisaria.android.presentation.camera.compose

import android.Manifest
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import app.brisaria.android.common.device.capture.StandInCamera
import app.brisaria.android.common.device.capture.StandInCameraDevice
import app.brisaria.android.common.device.capture.StandInCaptureSession
import app.brisaria.android.common.device.capture.StandInImageReader
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.presentation.Device
import app.brisaria.android.presentation.common.orientation.StandInOrientationProvider
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The camera screen as the app shows it: a guest on the homepage taps the bar's camera button, camera and location
 * already granted, with the stand-in back camera and Robolectric's GPS. Each job runs in a class (a fresh JVM) of its
 * own, as the app's singletons outlive a test. */
@Config(shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class])
abstract class CameraScreenBase {
    @get:Rule
    val local = LocalServerRule()
    protected lateinit var device: Device
    protected val app by lazy { RuntimeEnvironment.getApplication() }
    protected val gps by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }
    private val captures by lazy { MLYControllerProvider.provideMLYCaptureController().value }
    // The SDK's database outlives a test in this sandbox: only captures made since the test began count.
    private lateinit var earlierCaptures: List<String>

    protected fun newCaptures() = runBlocking { captures.getCaptures() }.filter { it.id !in earlierCaptures }

    protected fun imagesOf(id: String) = runBlocking { MLYControllerProvider.provideMLYImageController().value.getImages(id) }

    protected fun views() = device.screen.views()

    private fun nodes() = views().filterIsInstance<ViewRootForTest>().flatMap { owner ->
        generateSequence(listOf(owner.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten()
    }

    private fun tap(node: SemanticsNode) {
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        device.screen.idle()
    }

    /** Taps the control, the first unless [index] says, that [description] describes (an icon or image without text). */
    protected fun tap(description: String, index: Int = 0) = tap(described(description)[index])

    protected fun described(description: String) =
        nodes().filter { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.toList()

    /** Taps the control that the screen's layout places by [layoutId] (one without text or description). */
    protected fun tapLaidOut(layoutId: String) =
        tap(nodes().first { node -> node.layoutInfo.getModifierInfo().any { it.modifier == Modifier.layoutId(layoutId) } })

    protected open fun goToTheHomepage() {
        device = Device.start()
        device.screen.click("Skip")
        device.settle()
        device.screen.click("Continue as guest")
        device.settle()
        assertTrue(device.screen.has("Community news"))
    }

    protected fun openTheCameraFromTheHomepage(open: () -> Unit = { tap("Add") }) {
        goToTheHomepage()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        StandInCamera.addBackCamera(app)
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // The screen-dimming hint was seen before, so the first press starts the sequence.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("pref_mly_key_camera_first_time_screen_dimming", false).commit()
        earlierCaptures = runBlocking { captures.getCaptures() }.map { it.id }

        open()
        // The screen hands its preview view to the camera; the device then gives the view its surface as it settles.
        val preview = { views().filterIsInstance<PreviewTextureView>().firstOrNull() }
        device.screen.waitFor("the camera to take the preview") { preview()?.surfaceTextureListener != null }
        device.settle()
    }

    protected fun fix(latitude: Double, longitude: Double, bearing: Float? = null) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        bearing?.let { this.bearing = it }
        accuracy = 4f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /** Sends each fix of [track] to the GPS and waits for its picture in the capture store. */
    protected fun drive(track: List<Pair<Double, Double>>) = track.forEachIndexed { i, (latitude, longitude) ->
        fix(latitude, longitude)
        device.screen.waitFor("picture ${i + 1}") { newCaptures().sumOf { imagesOf(it.id).size } > i }
    }

    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
    private val sensors by lazy { shadowOf(app.getSystemService(SensorManager::class.java)) }

    /** Opens the camera on a phone with an accelerometer and a compass. */
    protected fun openTheCameraWithSensors() = openTheCameraFromTheHomepage {
        sensors.addSensor(accelerometer)
        sensors.addSensor(compass)
        tap("Add")
    }

    /** Holds the phone so that its sensors read [gravity] (and a field of [field]) until [done]. */
    protected fun hold(gravity: FloatArray, done: () -> Boolean, field: FloatArray = floatArrayOf(22f, 5f, -40f)) =
        device.screen.waitFor("the phone to be held so") {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, field).build())
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build())
            StandInOrientationProvider.heading(0f)
            done()
        }

    /** Holds the phone upright in landscape, its left side down, and the system turns the screen. */
    protected fun holdInLandscape() {
        hold(floatArrayOf(9.8f, 0f, 0f), { device.screen.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE })
        device.turn("+land")
    }

    protected fun ExifInterface.position() = latLong!!.map { Math.round(it * 10_000) / 10_000.0 }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraScreenOpenTest : CameraScreenBase() {
    @Test
    fun theHomepagesCameraButtonOpensTheCameraScreen() {
        openTheCameraFromTheHomepage()

        assertFalse(device.screen.has("Community news"))
        tap("Sequence action")
        tap("Close camera")
        assertTrue(device.screen.has("Stop capturing?"))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraScreenCaptureTest : CameraScreenBase() {
    @Test
    fun picturesTakenAlongATrackLandInTheCaptureStoreWhenStopped() {
        openTheCameraFromTheHomepage()
        val track = listOf(52.5200 to 13.4000, 52.5201 to 13.4000, 52.5202 to 13.4000)
        fix(track[0].first, track[0].second)
        tap("Sequence action")
        drive(track)
        tap("Sequence action")

        val capture = newCaptures().single()
        assertEquals(track.map { listOf(it.first, it.second) }, imagesOf(capture.id).map { ExifInterface(it.path).position() })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraScreenLeaveTest : CameraScreenBase() {
    @Test
    fun leavingWhileCapturingStopsTheSequenceAndGoesHome() {
        openTheCameraFromTheHomepage()
        fix(41.3874, 2.1686)
        tap("Sequence action")
        drive(listOf(41.3874 to 2.1686, 41.3875 to 2.1686))
        tap("Close camera")
        device.screen.click("Leave")
        device.settle()

        assertTrue(device.screen.has("Community news"))
        assertEquals(listOf(2), newCaptures().map { imagesOf(it.id).size })
        // No further picture after leaving.
        fix(41.3876, 2.1686)
        Thread.sleep(1000)
        device.screen.idle()
        assertEquals(listOf(2), newCaptures().map { imagesOf(it.id).size })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraScreenLinkTest : CameraScreenBase() {
    @Test
    fun theCameraShortcutsLinkOpensTheCameraAndClosingItOutsideACaptureGoesStraightHome() {
        openTheCameraFromTheHomepage { device.open("brisaria://brisaria/capture") }
        assertFalse(device.screen.has("Community news"))

        tap("Close camera")
        device.settle()
        assertTrue(device.screen.has("Community news"))
        assertEquals(emptyList<Any>(), newCaptures())
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraPermissionsAllowedTest : CameraScreenBase() {
    /** As the start command drives it: the bar's camera button (its description), the system dialog's Allow for what
     * the camera asks, the preview's surface from the device, and the GPS's fixes. */
    @Test
    fun allowingWhatTheCameraAsksForLetsItTakePicturesAtTheFixes() {
        goToTheHomepage()
        StandInCamera.addBackCamera(app)
        device.screen.click("Add")
        device.allow().settle().gps(52.5200, 13.4000)
        device.screen.click("Sequence action")
        device.screen.click("Start capturing")
        device.settle().gps(52.5201, 13.4000)

        val captures = { runBlocking { MLYControllerProvider.provideMLYCaptureController().value.getCaptures() } }
        device.screen.waitFor("two pictures") { captures().sumOf { imagesOf(it.id).size } == 2 }
    }
}
