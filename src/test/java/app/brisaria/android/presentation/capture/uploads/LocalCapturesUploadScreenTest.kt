/*
 * Robolectric tests for the uploads screen that lists captures kept on the device, reached through
 * the app's nav host from the homepage as a user would reach it. UploadsScreenBase gives each test
 * the opened screen, the current route, a swipe gesture, and device captures saved through the SDK
 * controllers. The tests check the list order, the account prompt a guest gets, deletion by swipe
 * and confirmation, and uploads as the local server receives them. Captures and user state are set
 * up before uploadsScreen is called, so the screen shows them when it opens.
 */
package app.brisaria.android.presentation.capture.uploads

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.inThePackagesProcess
import app.brisaria.android.presentation.blockedaddress.clickDescribed
import app.brisaria.android.presentation.formatDate
import app.brisaria.android.presentation.homepage.HOMEPAGE_ROUTE
import app.brisaria.android.presentation.homepage.HomepageScreenBase
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import com.brisaria.sdk.upload.BrisariaUploadManagerImpl
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The uploads screen in the app's nav host, reached as a person does: "View" on the homepage's upload card. */
abstract class UploadsScreenBase : HomepageScreenBase() {
    /**
     * Composes the nav host starting at the homepage and keeps its controller in nav for route().
     * Snackbar messages are collected in snackbars. The apply block waits for the upload card,
     * taps View, and waits for Upload all, so callers get the uploads screen already open.
     */
    protected fun uploadsScreen() = ScreenNodes {
        nav = rememberNavController()
        BrisariaNavHost({ message, _, _ -> snackbars += message }, Modifier, HOMEPAGE_ROUTE, null, nav)
    }.apply {
        waitFor("the upload card") { has("Upload now") }
        click("View")
        waitFor("the uploads screen") { has("Upload all") }
    }

    /**
     * Null until the nav host has a destination.
     */
    protected fun route() = nav.currentDestination?.route

    /** A finger drawn across the row showing text, from the right edge of the window to the left. */
    protected fun ScreenNodes.swipeToStart(text: String) {
        // Only the vertical centre of the row is used; the x positions span the whole window.
        val y = node(text).boundsInWindow.center.y
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // Eleven x positions, from 95% of the width down in 9% steps to 5%. A window 1000 px wide
        // gives 950, 860, and so on down to 50.
        val xs = (0..10).map { view.width * (0.95f - it * 0.09f) }
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, x, y, 0))
        }
        idle()
    }

    /** A capture on the device, waiting for upload, in a folder of its own (the folder is named after the capture). */
    protected fun deviceCapture(name: String, images: Int) = runBlocking {
        // Shared storage is off, so the capture lives in the app's private storage.
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        val capture = MLYControllerProvider.provideMLYCaptureController().value.createCapture(name)
        // Image ids are the name plus the index, and each image's longitude moves east by 0.001
        // per index.
        repeat(images) { i ->
            MLYControllerProvider.provideMLYImageController().value.saveImage(capture.id, "$name-$i", 1_000L + i,
                "image_$i.jpg", "image/jpeg", jpeg(), 48.8566, 2.3522 + i / 1000.0, 90f, 0)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCapturesUploadScreenTest : UploadsScreenBase() {
    @Test
    fun theListShowsTheCapturesWaitingForUpload() {
        // The user is made a guest, in trial usage, before anything is composed.
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        // The two captures have different image counts, so the text on each row tells them apart.
        deviceCapture("2024_05_01_10_00_00", 2)
        deviceCapture("2024_05_02_10_00_00", 3)
        val screen = uploadsScreen()
        screen.waitFor("both captures") { screen.has("2 images") && screen.has("3 images") }

        // The route shows that View on the upload card led to the uploads screen.
        assertEquals("local_captures_upload_route", route())
        // The newest capture comes first.
        assertTrue(screen.texts().run { indexOf("3 images") < indexOf("2 images") })
    }

    @Test
    fun aGuestIsSentToSignUpInsteadOfUploading() {
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        deviceCapture("2024_05_03_10_00_00", 1)
        val screen = uploadsScreen()
        // For a guest, Upload all brings up an account prompt instead of starting an upload.
        screen.click("Upload all")
        assertTrue(screen.has("Create an account"))

        screen.click("Sign up")
        screen.waitFor("the sign-in choice") { route() == "authentication_selection_route" }
        // No request under the public uploads path shows that nothing was sent for upload.
        assertTrue(local.server.requests.none { it.path.startsWith("/brisaria_public_uploads/") })
    }

    @Test
    fun aCaptureSwipedAwayAndConfirmedIsDeletedFromTheDevice() {
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        deviceCapture("2024_05_01_10_00_00", 2)
        deviceCapture("2024_05_02_10_00_00", 3)
        val screen = uploadsScreen()
        screen.waitFor("both captures") { screen.has("2 images") && screen.has("3 images") }

        // Swiping the three-image row toward the start is the gesture that asks to delete it.
        screen.swipeToStart("3 images")
        screen.waitFor("the delete dialog") { screen.has("Delete capture?") }
        screen.click("Delete")
        // The message reaches snackbars through the callback given to the nav host in
        // uploadsScreen.
        screen.waitFor("the deletion") { "Capture deleted" in snackbars }

        val left = runBlocking { MLYControllerProvider.provideMLYCaptureController().value.getCaptures() }
        // Only the two-image capture is left in the store.
        assertEquals(listOf(2), left.map { it.imageCount })
        assertFalse(screen.has("3 images"))
        assertTrue(screen.has("2 images"))
    }
}

/** In a class of its own: once the last capture is deleted, the store that outlives a test no longer tells the next
 * test's homepage of new captures. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCapturesUploadLastCaptureTest : UploadsScreenBase() {
    @Test
    fun deletingTheLastCaptureLeavesTheScreen() {
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        deviceCapture("2024_05_04_10_00_00", 1)
        val screen = uploadsScreen()
        screen.waitFor("the capture") { screen.has("1 image") }

        screen.swipeToStart("1 image")
        screen.waitFor("the delete dialog") { screen.has("Delete capture?") }
        screen.click("Delete")
        // With no captures left, the app leaves the uploads screen for the homepage.
        screen.waitFor("the homepage again") { route() == HOMEPAGE_ROUTE }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCapturesUploadAllTest : UploadsScreenBase() {
    @Test
    fun uploadAllSendsTheCapturesToTheServerAndGoesBackToTheHomepage() {
        inThePackagesProcess()
        logIn("una@example.com")
        deviceCapture("2024_05_05_10_00_00", 2)
        val screen = uploadsScreen()
        // The test waits for both the row and an active organization before tapping Upload all.
        screen.waitFor("the capture and the active organization") {
            screen.has("2 images") && OrganizationControllerImpl.activeOrganization.value != null
        }

        screen.click("Upload all")
        // The server must hold exactly one sequence with both images in it. The next lines check
        // that it belongs to the logged-in account and that the app is back on the homepage.
        screen.waitFor("the upload kept by the server") { local.server.sequences.singleOrNull()?.images?.size == 2 }
        assertEquals(local.server.account("una@example.com")!!.id, local.server.sequences.single().userId)
        assertEquals(HOMEPAGE_ROUTE, route())
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureDetailsUploadTest : UploadsScreenBase() {
    @Test
    fun aRowOpensItsCaptureWhoseUploadWaitsForWifiUntilUploadNow() {
        val app = inThePackagesProcess()
        // On mobile data, with uploads on Wi-Fi only.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with only the cellular transport make the connection look like mobile data.
        val mobile = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        // They are attached to the active network, so the app reads mobile data when it checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, mobile)
        SettingsControllerImpl.getInstance().setUploadWifiOnly(true)
        logIn("ugo@example.com")
        deviceCapture("2024_05_06_10_00_00", 2)
        // single() holds because this is the only capture saved in the test.
        val capture = runBlocking { MLYControllerProvider.provideMLYCaptureController().value.getCaptures() }.single()
        val screen = uploadsScreen()
        screen.waitFor("the capture and the active organization") {
            screen.has("2 images") && OrganizationControllerImpl.activeOrganization.value != null
        }

        screen.click("2 images")
        // Tapping the row navigates with the capture's id as the capture_id argument.
        assertEquals(capture.id, nav.currentBackStackEntry!!.arguments!!.getString("capture_id"))
        // The details are known to be shown once the capture's last-modified time appears,
        // formatted as the app formats it.
        screen.waitFor("the details") { screen.has(formatDate(capture.lastModified)) }
        screen.clickDescribed("Upload all images")
        screen.waitFor("the Wi-Fi prompt") { screen.has("Upload waits for Wi-Fi.") }
        assertTrue(screen.has("Upload automatically?"))
        // After Not now, the test expects the upload queued under the upload work name, limited to
        // unmetered networks, with nothing sent yet.
        screen.click("Not now")
        // Reads the unique work again on each call; get() blocks on WorkManager's future.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(BrisariaUploadManagerImpl.WORK_TAG).get().singleOrNull() }
        screen.waitFor("the upload waiting for Wi-Fi") { work()?.constraints?.requiredNetworkType == NetworkType.UNMETERED }
        assertEquals(WorkInfo.State.ENQUEUED, work()!!.state)
        assertTrue(local.server.sequences.isEmpty())

        // Upload now sends the capture over mobile data, and the app then returns to the homepage.
        screen.click("Upload now")
        screen.waitFor("the upload kept by the server") { local.server.sequences.singleOrNull()?.images?.size == 2 }
        assertEquals(local.server.account("ugo@example.com")!!.id, local.server.sequences.single().userId)
        assertEquals(HOMEPAGE_ROUTE, route())
    }
}
