/*
 * Shows the welcome route on its own, with its three navigation callbacks recording into chosen.
 * It taps each button in turn, then checks the order of the callbacks. It also checks that
 * continuing as a guest moves the process-wide user state to TrialUsage. Because that state is
 * shared across the JVM, the test first logs out and waits for NotLoggedIn.
 */
package app.brisaria.android.presentation.authentication

import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.authentication.entry.AuthenticationSelectionRoute
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AuthenticationSelectionScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun continueAsGuestStartsTrialUsageAndGoesHome() {
        startTheApp()
        val chosen = mutableListOf<String>()
        // As in the app, the welcome screen shows once the user state has settled with nobody logged in
        // (another test class in this JVM may have left a user logged in).
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { AuthenticationControllerImpl.logOut(org.robolectric.RuntimeEnvironment.getApplication()) }
        // Polls at most 200 times at 25 ms, about 5 s, and carries on even if the state never
        // reaches NotLoggedIn.
        repeat(200) { if (UserStateControllerImpl.userStateFlow.value != UserState.NotLoggedIn) Thread.sleep(25) }
        val screen = ScreenNodes {
            AuthenticationSelectionRoute(
                onNavigateToLogin = { chosen += "login" },
                onNavigateToRegistration = { chosen += "register" },
                onNavigateToHomepageAsGuest = { chosen += "home" },
            )
        }
        screen.click("Log in")
        screen.click("Sign up")
        screen.click("Continue as guest")
        // Waits until home is recorded before checking the whole list, whose order must match the
        // clicks.
        screen.waitFor("the guest to reach the homepage") { "home" in chosen }

        assertEquals(listOf("login", "register", "home"), chosen)
        // The guest choice itself must change the shared user state, not only fire the callback.
        assertEquals(UserState.TrialUsage, UserStateControllerImpl.userStateFlow.value)
    }
}
