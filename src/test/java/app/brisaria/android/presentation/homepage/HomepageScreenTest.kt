/*
 * Drives the homepage composable on a Robolectric activity against the local server, with one
 * scenario per class. A shared base holds the server rule and signs users in by registering,
 * confirming through the mailed nonce and logging in. It also seeds captures both in the device
 * store and on the server. Each scenario builds the screen from its own route in a bare nav host
 * or inside the app's nav host, and waits on visible text. It then checks the screen, the recorded
 * callbacks, preferences, or the server's requests and stored data.
 */
package app.brisaria.android.presentation.homepage

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.preference.PreferenceManager
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.inThePackagesProcess
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The homepage from its route on the local server; each signed-in job runs in a class (a fresh JVM) of its own,
 * as the app's singletons keep the user of an earlier test. */
abstract class HomepageScreenBase {
    @get:Rule
    val local = LocalServerRule()
    /**
     * These are written only by the callbacks passed in homepage() and homepageInTheApp(). The nav
     * controller is assigned during composition, so it is usable only after the screen is built.
     */
    protected val snackbars = mutableListOf<String>()
    protected var signUpOpened = false
    protected lateinit var nav: NavHostController

    /**
     * The user name is the part of the address before the at sign, and the wait below compares
     * that same part with the signed-in user.
     */
    protected fun logIn(email: String) = runBlocking {
        assertTrue(AuthenticationControllerImpl.register(email.substringBefore("@"), email, "secret-pw"))
        // The newest mail to this address carries the confirmation link, and its nonce query
        // parameter confirms the account on the server before sign-in.
        val link = Uri.parse(local.server.outbox.last { it.to == email }.link)
        AuthenticationControllerImpl.brisariaServerFacade.confirmEmailAfterSignUp(
            email, link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        AuthenticationControllerImpl.logIn(email, "secret-pw", RuntimeEnvironment.getApplication())
        // Each of up to 200 rounds runs pending main-looper work, then returns from runBlocking
        // once the current user flow is Ready with this user name. Otherwise it sleeps 25 ms, so
        // the wait lasts about five seconds before failing.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if ((AuthenticationControllerImpl.currentUserFlow.value as? Resource.Ready)?.data?.userName == email.substringBefore("@")) return@runBlocking else Thread.sleep(25) }
        fail("not logged in as $email")
    }

    /** The device's capture store outlives a test (its controller is a singleton): each test starts without captures. */
    @Before
    fun noCapturesOnTheDevice() = runBlocking {
        startTheApp()
        // The app is started first so the capture controller can be provided; every capture it
        // lists is then deleted by id.
        MLYControllerProvider.provideMLYCaptureController().value.run { getCaptures().forEach { deleteCapture(it.id) } }
    }

    /** The homepage from its route, as the nav host starts it. */
    protected fun homepage() = ScreenNodes {
        nav = rememberNavController()
        NavHost(nav, startDestination = HOMEPAGE_ROUTE) {
            // Only the sign-up callback and the snackbar callback record anything. Every other
            // lambda is a no-op, so taps that reach them leave no trace.
            homepageScreen({}, {}, {}, {}, { _, _ -> }, { _, _, _ -> }, {}, {}, {}, {}, { signUpOpened = true },
                { message, _, _ -> snackbars += message })
        }
    }

    /** The homepage in the app's nav host, with the callbacks the app gives it. */
    protected fun homepageInTheApp() = ScreenNodes {
        nav = rememberNavController()
        // Snackbar messages are recorded as in homepage(), while the app's own host supplies the
        // remaining destinations.
        BrisariaNavHost({ message, _, _ -> snackbars += message }, Modifier, HOMEPAGE_ROUTE, null, nav)
    }

    /** A finger drawn down the list from the row showing text: a pull. */
    protected fun ScreenNodes.swipeDown(text: String) {
        val start = node(text).boundsInWindow
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // Twenty-one points 40 px apart give an 800 px drag downward, starting at the top of the
        // row's bounds.
        val ys = (0..20).map { start.top + it * 40f }
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, start.center.x, y, 0))
        }
        idle()
    }

    /** The map views of the activity's window. */
    protected fun ScreenNodes.maps() = views().filterIsInstance<MapView>().toList()

    /**
     * A blank 64 by 48 RGB image encoded as JPEG, used as image bytes on both the device and the
     * server.
     */
    protected fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** A capture on the device, waiting for upload. */
    protected fun deviceCapture(images: Int) = runBlocking {
        // Shared storage is switched off before the capture is created.
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        val capture = MLYControllerProvider.provideMLYCaptureController().value.createCapture("2024_05_01_10_00_00")
        repeat(images) { i ->
            MLYControllerProvider.provideMLYImageController().value.saveImage(capture.id, "image-$i", 1_000L + i,
                "image_$i.jpg", "image/jpeg", jpeg(), 48.8566, 2.3522 + i / 1000.0, 90f, 0)
        }
    }

    /** A sequence the user uploaded earlier, as the server holds it. */
    protected fun serverSequence(email: String, images: Int) {
        val account = local.server.account(email)!!
        val now = System.currentTimeMillis()
        // Ids are built from the image count, so sequences of different sizes stay distinct. The
        // creation time is in seconds, and each image is stamped a minute before now.
        local.server.sequences += LocalServer.Sequence("sequence-$images", "cluster-$images", account.id, null, now / 1000,
            MutableList(images) { LocalServer.Image("image-$images-$it", account.id, 48.8566, 2.3522, now - 60_000, jpeg()) }, "UNSET")
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageScreenTest : HomepageScreenBase() {
    @Test
    fun aGuestIsAskedToSignUpInsteadOfUploading() {
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        // Trial usage is started without any login, and one capture on the device is what makes
        // the upload card appear.
        deviceCapture(1)
        val screen = homepage()
        screen.waitFor("the upload card") { screen.has("Upload now") }
        screen.click("Upload now")

        // Tapping upload here shows the account prompt, and its Sign up button reaches the flag
        // set in homepage().
        assertTrue(screen.has("Create an account"))
        screen.click("Sign up")
        assertTrue(signUpOpened)
    }

    @Test
    fun aCommunityNewsCardOpensItsPostInTheBrowser() {
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        val screen = homepageInTheApp()
        screen.waitFor("the community news") { screen.has("Video Support Arrives to Brisaria") }
        screen.click("Video Support Arrives to Brisaria")

        // The shadow activity records the intent the card started, which must be a view intent for
        // the post's address.
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://social.example/newsroom/status/1620023127379161093", opened.dataString)
    }
}

/** In a class of its own: Compose's main-thread dispatcher is one per JVM, and an earlier test's homepage (its one-second
 * wait before showing the system UI) can wake as Robolectric clears the main looper between tests; the dispatcher then
 * waits on a message that is gone, and this screen never recomposes. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageWelcomeCardTest : HomepageScreenBase() {
    @Test
    fun theWelcomeCardOfANewUserStaysAwayOnceDismissed() {
        logIn("finn@example.com")
        val screen = homepage()
        screen.waitFor("the welcome card") { screen.has("Welcome to Brisaria") }

        // The view model is taken from the homepage's back stack entry, so it is the instance the
        // screen observes. Closing the card through it must hide the card and store the dismissal
        // in default shared preferences.
        val entry = nav.currentBackStackEntry!!
        CloseWelcomeCardAction(androidx.lifecycle.ViewModelProvider(entry)[HomepageViewModel::class.java])()
        screen.waitFor("the card to go") { !screen.has("Welcome to Brisaria") }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getBoolean("hasWelcomeCardBeenDismissed", false))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageCapturesTest : HomepageScreenBase() {
    @Test
    fun theHomepageListsTheCapturesOfTheServerAndOfTheDevice() {
        logIn("erin@example.com")
        // Two images live on the server and three on the device, so the two counts tell the
        // uploaded and waiting captures apart.
        serverSequence("erin@example.com", 2)
        deviceCapture(3)
        val screen = homepage()
        screen.waitFor("both captures") { screen.has("2 images") && screen.has("3 images") }

        assertTrue(screen.has("To upload"))
        assertTrue(screen.has("Uploaded"))
        // A request to the graphql path carrying this value must have been sent.
        assertTrue(local.server.requests.any { it.path == "/graphql" && "9155168287916451" in it.body })
    }
}

/** In a class of its own: the server's captures of an earlier test stay in the device's cache. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageRefreshTest : HomepageScreenBase() {
    @Test
    fun aPullOnTheListShowsWhatTheServerGainedSinceTheFirstLoad() {
        logIn("jack@example.com")
        serverSequence("jack@example.com", 2)
        val screen = homepage()
        screen.waitFor("the first sequence") { screen.has("2 images") }
        // This sequence is added after the first load, so it stays absent until a pull refreshes
        // the list.
        serverSequence("jack@example.com", 4)
        assertTrue(!screen.has("4 images"))

        screen.swipeDown("2 images")
        screen.waitFor("the new sequence") { screen.has("4 images") }
    }
}

/** In a class of its own: the device's image store, a singleton, keeps the database of the first test's app, while the
 * homepage reads that of the running app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageMapPreviewTest : HomepageScreenBase() {
    @Test
    fun theMapPreviewShowsWhereTheLatestCaptureWasTaken() {
        logIn("ivy@example.com")
        deviceCapture(2)
        val screen = homepage()
        // The preview must appear as exactly one MapView in the window, and its map object arrives
        // asynchronously through getMapAsync.
        screen.waitFor("the map preview") { screen.maps().size == 1 }
        var map: MapboxMap? = null
        screen.maps().single().getMapAsync { map = it }
        screen.waitFor("the map on the capture") { map?.cameraPosition?.target?.let { Math.abs(it.latitude - 48.8566) < 0.001 } == true }

        // The longitude is checked with the same 0.001 tolerance as the latitude wait.
        assertEquals(2.3522, map!!.cameraPosition.target.longitude, 0.001)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageEmailLinkTest : HomepageScreenBase() {
    @Test
    fun anEmailChangeLinkOpenedOnTheHomepageConfirmsTheNewEmailOnTheServer() {
        logIn("gail@example.com")
        // Changing the email mails a link to the new address, and that link is then opened as a
        // deep link on the homepage's nav controller.
        runBlocking { ProfileControllerImpl.updateEmail("gail.new@example.com") }
        val link = local.server.outbox.last { it.to == "gail.new@example.com" }.link
        // Idling first lets the nav host compose and set its graph before navigate is called.
        val screen = homepage().apply { idle() }
        nav.navigate(Uri.parse(link))
        // The confirmation counts as done once the server holds an account under the new address.
        // The old address must then be gone and an update_email request seen.
        screen.waitFor("the confirmation") { local.server.account("gail.new@example.com") != null }

        assertEquals(null, local.server.account("gail@example.com"))
        assertTrue(local.server.requests.any { it.path == "/update_email" })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class HomepageUploadTest : HomepageScreenBase() {
    @Test
    fun uploadNowOnTheCardSendsTheWaitingCapturesToTheServer() {
        inThePackagesProcess()
        logIn("hugo@example.com")
        deviceCapture(2)
        val screen = homepage()
        // Tapping waits until both the card shows and an active organization is set.
        screen.waitFor("the card and the active organization") {
            screen.has("Upload now") && OrganizationControllerImpl.activeOrganization.value != null
        }
        screen.click("Upload now")

        // The server must end with one sequence of both images, owned by this account.
        screen.waitFor("the upload kept by the server") { local.server.sequences.singleOrNull()?.images?.size == 2 }
        assertEquals(local.server.account("hugo@example.com")!!.id, local.server.sequences.single().userId)
    }
}
