/*
 * Drives the app's nav host through every route in turn and checks that each step lands on the
 * expected destination and changes what the screen shows. A ScreenNodes host composes
 * BrisariaNavHost at the authentication selection route and hands out the NavHostController it
 * remembers. The test then runs a fixed list of navigation calls on that controller. After each
 * call it idles the screen, compares the current route with the expected one, and compares the
 * visible texts with those of the step before. Because each step is checked against the one before
 * it, the list's order is part of the test.
 */
package app.brisaria.android.presentation.navigation

import android.net.Uri
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.presentation.account.delete.overview.navigateToDeleteAccountOverview
import app.brisaria.android.presentation.account.information.navigateToRequestAccountInfo
import app.brisaria.android.presentation.account.password.navigateToChangePasswordScreen
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.entry.navigateToAuthenticationSelection
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.blockedaddress.navigateToBlockedAddressesSelection
import app.brisaria.android.presentation.capture.uploads.navigateToLocalCapturesUpload
import app.brisaria.android.presentation.explore.navigateToExplore
import app.brisaria.android.presentation.explore.navigateToExploreCapture
import app.brisaria.android.presentation.explore.navigateToExploreUser
import app.brisaria.android.presentation.homepage.navigateToHomepage
import app.brisaria.android.presentation.leaderboard.navigateToLeaderboard
import app.brisaria.android.presentation.onboarding.navigateToOnboarding
import app.brisaria.android.presentation.organization.navigateToOrganizationSelection
import app.brisaria.android.presentation.profile.edit.navigateToEditProfile
import app.brisaria.android.presentation.profile.navigateToProfile
import app.brisaria.android.presentation.settings.compose.navigateToSettings
import app.brisaria.android.presentation.theme.navigateToThemeSelection
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.mapbox.mapboxsdk.geometry.LatLng as MapboxLatLng
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Runs under Robolectric with the application loaded lazily, so the Android framework and Compose
 * run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BrisariaNavHostTest {
    /**
     * JUnit applies the rule around the test, so the local server is up while the screens load,
     * even though this test reads nothing from it.
     */
    @get:Rule
    val local = LocalServerRule()

    /** Each route, reached by the callback that the nav host gives the screens, shows its own screen. */
    @Test
    fun everyRouteShowsItsScreen() {
        // Must run before the composition, since the screens the nav host opens rely on what it
        // sets up.
        startTheApp()
        // Assigned inside the composition; the loop reads it only after ScreenNodes has composed,
        // so it is set by then.
        lateinit var nav: NavHostController
        val screen = ScreenNodes {
            nav = rememberNavController()
            // An empty three-argument callback, no signed-in user (null, where
            // OrganizationSelectionTest passes a User), and the authentication selection route as
            // the start destination.
            BrisariaNavHost({ _, _, _ -> }, Modifier, "authentication_selection_route", null, nav)
        }
        // Each pair is the route expected after a step and the step itself, run as an extension on
        // the controller. The list ends back at authentication_selection_route, whose texts must
        // still differ from the upload screen shown just before it.
        val routes = listOf<Pair<String, NavHostController.() -> Unit>>(
            "email_login_route" to { onEmailLoginClick() },
            "registration_route" to { onRegistrationClick() },
            "forgot_password_route" to { onForgotPasswordClick() },
            "onboarding_route" to { navigateToOnboarding() },
            "homepage_route" to { navigateToHomepage() },
            "leaderboard_route" to { navigateToLeaderboard() },
            "explore_route" to { navigateToExplore() },
            "explore_capture_route" to { navigateToExploreCapture(7L, "ana", MapboxLatLng(52.5, 13.4)) },
            "explore_user_route" to { navigateToExploreUser("1", "ana", LatLng(52.5f, 13.4f)) },
            "settings_route" to { navigateToSettings() },
            "theme_selection_route" to { navigateToThemeSelection() },
            "blocked_addresses_selection_route" to { navigateToBlockedAddressesSelection() },
            "add_blocked_address_route" to { onAddBlockedAddressItemClick() },
            "organization_selection_route" to { navigateToOrganizationSelection() },
            "request_account_info_route" to { navigateToRequestAccountInfo() },
            "change_password_request_route" to { navigateToChangePasswordScreen() },
            "change_password_confirmation_route" to {
                // Navigates by deep-link Uri rather than by a helper. The nav graph has to match
                // this reset-password link, with its nonce and URL-encoded email, to reach the
                // confirmation route.
                navigate(Uri.parse("https://www.brisaria.com/app/reset_password?nonce=n&email=ana%40example.com"))
            },
            "delete_account_overview_route" to { navigateToDeleteAccountOverview() },
            "delete_account_details_route" to { onConfirmDeleteAccountClick() },
            "edit_profile_route" to { navigateToEditProfile() },
            "profile_route" to { navigateToProfile("ana") },
            // The upload screen leaves at once when nothing waits for upload.
            "local_captures_upload_route" to {
                // runBlocking makes the capture and its image exist before navigation starts, so
                // the upload screen finds work waiting.
                runBlocking {
                    // Applied before the capture is created, so the capture and image below are
                    // made with shared storage off.
                    SettingsControllerImpl.getInstance().setSharedStorage(false)
                    val capture = MLYControllerProvider.provideMLYCaptureController().value.createCapture("nav")
                    // A 64x48 RGB image encoded as JPEG in memory, giving real image bytes to
                    // store.
                    val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
                    // Stores the JPEG under the new capture's id; the other arguments are fixed
                    // values for this test.
                    MLYControllerProvider.provideMLYImageController().value.saveImage(capture.id, "nav-0", 1_000L,
                        "image_0.jpg", "image/jpeg", jpeg.toByteArray(), 48.8566, 2.3522, 90f, 0)
                }
                navigateToLocalCapturesUpload()
            },
            "authentication_selection_route" to { navigateToAuthenticationSelection() },
        )
        // The texts of the start screen; the first step must show something different from this.
        var shown = screen.texts()
        routes.forEach { (route, go) ->
            nav.go()
            // Lets composition and navigation settle before the route and texts are read.
            screen.idle()
            // Routes with arguments are declared as patterns, so only the part before the first
            // '/' is compared. For example,
            // "profile_route/{userName}?isCurrentUser={isCurrentUser}" compares as
            // "profile_route". A null destination yields null and fails.
            assertEquals(route, nav.currentDestination?.route?.substringBefore('/'))
            val now = screen.texts()
            // Prints each screen's texts to the test output, so a failing step can be read against
            // what the earlier screens held.
            println("$route: $now")
            // Checks only that the texts changed from the previous step, not what they are.
            assertNotEquals("$route shows the screen before it", shown, now)
            shown = now
        }
    }
}
