/*
 * Camera prompt tests built on CameraScreenBase, each in a class of its own holding one test. Each
 * test opens the camera from the homepage and then checks one sheet, dialog or prompt. These are
 * the settings toggle and its stored preference, and the overheat dialog. Then come the GPS prompt
 * that opens the location settings, and the location rationale whose Cancel goes home. Last are
 * the tilt hint driven by the accelerometer, and the landscape zoom switch, which sets the capture
 * request's zoom ratio and stores it.
 */
package app.brisaria.android.presentation.camera.compose

import android.Manifest
import android.hardware.camera2.CaptureRequest
import android.location.LocationManager
import android.provider.Settings
import app.brisaria.android.common.device.capture.StandInCaptureSession
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.presentation.common.orientation.StandInOrientationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The camera's sheets, dialogs and prompts, each job in a class (a fresh JVM) of its own. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraSettingsSheetTest : CameraScreenBase() {
    @Test
    fun theSettingsButtonOpensTheCameraSettingsWhoseTogglesAreStored() {
        openTheCameraFromTheHomepage()
        val settings = SettingsControllerImpl.getInstance()
        // Manual capture starts off, so the check after the click shows that the toggle changed
        // it.
        assertFalse(settings.manualCapture.value)

        tap("Settings")
        assertTrue(device.screen.has("Camera settings"))
        // click idles the main looper afterwards, so the value and the preference can be read
        // right away.
        device.screen.click("Manual capture")

        assertTrue(settings.manualCapture.value)
        assertTrue(settings.prefs.getBoolean("pref_key_manual_capture", false))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraOverheatTest : CameraScreenBase() {
    @Test
    fun startingACaptureOnAnOverheatedPhoneShowsTheSevereTemperatureDialog() {
        openTheCameraFromTheHomepage()
        // The overheat simulation is set after the camera opens; only starting a capture brings up
        // the dialog.
        SettingsControllerImpl.getInstance().setSimulateSevereOverheat(true)
        assertFalse(device.screen.has("Phone overheating"))

        tap("Sequence action")

        assertTrue(device.screen.has("Phone overheating"))
        assertTrue(device.screen.has("Your phone is too hot. Capturing will stop to let it cool down."))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraGpsPromptTest : CameraScreenBase() {
    @Test
    fun startingACaptureWithTheGpsOffAsksToTurnItOnInTheLocationSettings() {
        openTheCameraFromTheHomepage()
        // Robolectric's location manager now reports the GPS provider as off when the capture
        // starts.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        tap("Sequence action")
        assertTrue(device.screen.has("Allow location access?"))
        device.screen.click("Allow")

        assertFalse(device.screen.has("Allow location access?"))
        // nextStartedActivity takes the intent that Allow started from the activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(device.screen.activity).nextStartedActivity.action)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraLocationPermissionTest : CameraScreenBase() {
    @Test
    fun withoutLocationPermissionTheCameraAsksForItAndCancellingGoesHome() {
        goToTheHomepage()
        // Only the camera is granted; the location permission is missing and its rationale is due,
        // so the app shows its own explanation.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)

        tap("Add")
        assertTrue(device.screen.has("Brisaria needs the camera and your location to capture street images."))
        device.screen.click("Cancel")
        // settle lets the navigation back to the homepage finish before the test checks for its
        // text.
        device.settle()

        assertTrue(device.screen.has("Community news"))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CameraLandscapeHintTest : CameraScreenBase() {
    @Test
    fun aPhoneTiltedTowardsTheSkyIsToldToTurnAndHoldLevel() {
        openTheCameraWithSensors()
        assertFalse(device.screen.has("Turn your phone"))

        // Gravity 40 degrees off the screen's plane: the phone leans back.
        hold(floatArrayOf(0f, 6.3f, 7.5f), { device.screen.has("Turn your phone") })
        assertTrue(device.screen.has("Hold your phone level, with the camera facing the road."))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [StandInOrientationProvider::class])
class CameraZoomTest : CameraScreenBase() {
    @Test
    fun inLandscapeTheZoomSwitchSetsTheCamerasZoomAndKeepsIt() {
        openTheCameraWithSensors()
        // The zoom switch shows only in landscape, so its label is absent before the turn.
        assertFalse(device.screen.has("1x"))

        holdInLandscape()
        device.screen.waitFor("the zoom switch") { device.screen.has("1x") }
        device.screen.click(".5x")
        // StandInCaptureSession.preview holds the latest preview request; the test polls until its
        // zoom ratio is 0.5.
        device.screen.waitFor("the wide zoom") { StandInCaptureSession.preview?.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 0.5f }
        device.screen.click("1x")
        device.screen.waitFor("no zoom") { StandInCaptureSession.preview?.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 1f }

        // The default of 0f differs from every zoom the switch offers, so a match shows that 1x
        // was stored.
        assertEquals(1f, SettingsControllerImpl.getInstance().prefs.getFloat("pref_camera_zoom", 0f))
    }
}
