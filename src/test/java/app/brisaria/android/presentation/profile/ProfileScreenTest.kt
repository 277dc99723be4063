/*
 * Exercises the profile screen inside the app's nav host, with its data placed directly on the
 * local server. ProfileScreenBase signs a user in, gives them a description and a sequence of
 * images, and composes BrisariaNavHost at the homepage. It then opens the user's own profile by
 * tapping their name; nav is set during composition and read by the tests afterwards.
 * MyProfileTest checks a large profile picture and the profile's texts. OtherUserProfileTest
 * reaches a second user's profile from the leaderboard. ProfileActionsTest follows each profile
 * control to its route and back.
 */
package app.brisaria.android.presentation.profile

import android.util.Base64
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.common.network.common.unwrap
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.leaderboard.navigateToLeaderboard
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The profile reached through the nav host, on the local server; each job runs in a class (a fresh JVM) of its own,
 * as the app's singletons keep the user of an earlier test. */
abstract class ProfileScreenBase {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Assigned in app() when the host composes; reading it before app() has composed throws.
     */
    protected lateinit var nav: NavHostController

    /** lena signed in, with a description and one uploaded sequence of two images on the server. */
    protected fun lena() {
        signedIn(local.server, "lena", "lena@example.com", "lena-secret")
        local.server.account("lena@example.com")!!.description = "Mapping the riverside"
        // Two images give the "2 images" text that myProfile waits for.
        sequence("lena@example.com", 2)
    }

    /**
     * Adds one sequence for the account, with ids built from the account id. Every image shares
     * latitude 48.8566 and is spaced 0.001 degrees east of the one before, all taken a minute ago
     * with the same JPEG; for example, images = 3 gives longitudes 2.3522, 2.3532 and 2.3542.
     */
    protected fun sequence(email: String, images: Int) {
        val account = local.server.account(email)!!
        val now = System.currentTimeMillis()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // The sequence time is in seconds (now / 1000), while image times stay in milliseconds.
        local.server.sequences += LocalServer.Sequence("sequence-${account.id}", "cluster-${account.id}", account.id, null, now / 1000,
            MutableList(images) { LocalServer.Image("image-${account.id}-$it", account.id, 48.8566, 2.3522 + it / 1000.0, now - 60_000, jpeg) }, "UNSET")
    }

    /** The app's nav host at the homepage, as the signed-in app starts it. */
    protected fun app() = ScreenNodes {
        nav = rememberNavController()
        // The start user is read from the current user flow, with null given to unwrap as the
        // fallback.
        BrisariaNavHost({ _, _, _ -> }, Modifier, "homepage_route", AuthenticationControllerImpl.currentUserFlow.value.unwrap(null), nav)
    }

    /** From the homepage, a tap on the user's own name. */
    protected fun myProfile(): ScreenNodes {
        val screen = app()
        screen.waitFor("the homepage") { screen.has("lena") }
        screen.click("lena")
        // The whole route pattern is compared, its argument placeholders included.
        assertEquals("profile_route/{userName}?isCurrentUser={isCurrentUser}", nav.currentDestination?.route)
        screen.waitFor("the profile") { screen.has("Mapping the riverside") && screen.has("2 images") }
        return screen
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class MyProfileTest : ProfileScreenBase() {
    @Test
    fun myProfileShowsMyPictureNameDescriptionAndCapturesFromTheServer() {
        lena()
        // A phone camera's 4000x3000 photo: its decoded bitmap is larger than RemoteImage's 30 MB ceiling.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Base64 flag 0 is DEFAULT; the picture is stored on the server before the profile is
        // opened.
        runBlocking { ProfileControllerImpl.updateProfilePicture(Base64.encodeToString(photo, 0)) }
        val screen = myProfile()
        // The avatar's described text appears only once the picture has been shown.
        screen.waitFor("the picture") { "[User image]" in screen.texts(described = true) }

        assertTrue(screen.has("Uploaded"))
        assertTrue(screen.has("Edit profile"))
        // Each check only needs some GraphQL request whose body contains the given string.
        assertTrue(local.server.requests.any { it.path == "/graphql" && "6718011404946468" in it.body })
        assertTrue(local.server.requests.any { it.path == "/graphql" && "9155168287916451" in it.body })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class OtherUserProfileTest : ProfileScreenBase() {
    @Test
    fun aLeaderOpensThatUsersProfile() {
        startTheApp()
        // The second user is registered before lena() runs, so lena() signs the first user in
        // afterwards.
        runBlocking { AuthenticationControllerImpl.register("marco", "marco@example.com", "marco-secret") }
        local.server.account("marco@example.com")!!.description = "Bike lanes of Lyon"
        sequence("marco@example.com", 3)
        lena()
        val screen = app()
        screen.waitFor("the homepage") { screen.has("lena") }
        nav.navigateToLeaderboard()
        screen.waitFor("the ranking") { screen.has("marco") }
        screen.click("marco")
        screen.waitFor("marco's profile") { screen.has("Bike lanes of Lyon") && screen.has("3 images") }

        // The tapped name arrives as the profile route's userName argument.
        assertEquals("marco", nav.currentBackStackEntry!!.arguments!!.getString("userName"))
        // The edit button and the first user's description must both be absent from another user's
        // profile.
        assertFalse(screen.has("Edit profile"))
        assertFalse(screen.has("Mapping the riverside"))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class ProfileActionsTest : ProfileScreenBase() {
    @Test
    fun theProfileOpensEditProfileSettingsTheUsersMapAndACapture() {
        lena()
        val screen = myProfile()
        screen.click("Edit profile")
        assertEquals("edit_profile_route", nav.currentDestination?.route)
        nav.popBackStack()
        screen.idle()

        // The settings icon is the toolbar's clickable beside the edit button; it carries no text.
        val edit = screen.node("Edit profile", true)
        // Walks the edit button's siblings that come after it and takes the first one with a click
        // action; first throws if there is none.
        val settings = edit.parent!!.children.dropWhile { it.id != edit.id }.drop(1).first { SemanticsActions.OnClick in it.config }
        // Invokes the click action directly, since the node has no text to tap by.
        settings.config[SemanticsActions.OnClick].action!!.invoke()
        screen.idle()
        assertEquals("settings_route", nav.currentDestination?.route)
        nav.popBackStack()
        screen.idle()

        // The statistics open the user's captures on the map, a capture row opens that capture.
        screen.click("Images")
        // Only the route's base name is compared, because explore routes carry arguments after
        // '/'.
        assertEquals("explore_user_route", nav.currentDestination?.route?.substringBefore('/'))
        nav.popBackStack()
        screen.idle()
        // "2 images" is the row for the sequence that lena() added.
        screen.click("2 images")
        assertEquals("explore_capture_route", nav.currentDestination?.route?.substringBefore('/'))
    }
}
