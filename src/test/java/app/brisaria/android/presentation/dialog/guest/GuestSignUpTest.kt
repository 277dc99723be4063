/*
 * Robolectric tests of what a guest sees, each run against a local server rule. The first drives
 * the whole app from its start, through Continue as guest, to the account dialog behind the
 * homepage's profile avatar, checking the user state after each step. The second composes the
 * settings route directly for a guest and checks which entries are left out and that the route
 * stays the same. In both, the guest state is reached before the screen under test is read.
 */
package app.brisaria.android.presentation.dialog.guest

import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.presentation.Device
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class GuestSignUpTest {
    @get:Rule
    val local = LocalServerRule()

    /** The guest's avatar on the homepage offers an account; taking it leads back to the welcome screen. */
    @Test
    fun aGuestTappingTheAvatarIsOfferedAnAccountAndSignUpLeadsToTheWelcomeScreen() {
        val device = Device.start()
        // Each tap that changes the screen is followed by settle before the next screen is read.
        device.screen.click("Skip")
        device.settle()
        device.screen.click("Continue as guest")
        device.settle()
        // Continue as guest puts the user in trial usage.
        assertEquals(UserState.TrialUsage, UserStateControllerImpl.userStateFlow.value)

        device.screen.click("Profile")
        device.screen.waitFor("the guest dialog") { device.screen.has("Create an account") }
        device.screen.click("Sign up")
        device.settle()
        // Sign up in the guest dialog ends trial usage, leaving the user signed out.
        assertEquals(UserState.NotLoggedIn, UserStateControllerImpl.userStateFlow.value)
        assertFalse(device.screen.has("Create an account"))
        assertTrue(listOf("Log in", "Sign up", "Continue as guest").all(device.screen::has))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class GuestSettingsTest {
    @get:Rule
    val local = LocalServerRule()

    /** A guest's settings leave out the account entries and keep the guest there (a signed-out user is sent away). */
    @Test
    fun aGuestsSettingsLeaveOutSignOutAndTheAccountEntries() {
        startTheApp()
        // Trial usage starts after startTheApp and before the settings are composed, so the screen
        // first renders for a guest.
        runBlocking { UserStateControllerImpl.startTrialUsage() }
        // lateinit because nav is assigned only when ScreenNodes runs the composition.
        lateinit var nav: NavHostController
        val screen = ScreenNodes {
            nav = rememberNavController()
            // The nav host starts directly on the settings route, with a message callback that
            // does nothing.
            BrisariaNavHost({ _, _, _ -> }, Modifier, "settings_route", null, nav)
        }
        screen.waitFor("the settings") { screen.has("Theme") && screen.has("Help") }
        assertFalse(listOf("Log out", "Delete account", "Change password", "Request account information").any(screen::has))
        assertEquals("settings_route", nav.currentDestination?.route)
    }
}
