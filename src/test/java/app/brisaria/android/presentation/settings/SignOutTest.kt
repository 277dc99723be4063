/*
 * Robolectric tests of logging out from the settings route inside the full BrisariaNavHost. Each
 * test signs a user in through signedIn, reads that user from currentUserFlow, and composes the
 * nav host starting at "settings_route". It then clicks "Log out" and waits until the navigation
 * controller reaches "authentication_selection_route". The first class keeps the local server
 * running and checks both sides: the server saw the logout and refuses the old token, while the
 * phone dropped the account, the stored organizations and the logged-in state. The second class
 * stops the server first and checks only the phone side.
 */
package app.brisaria.android.presentation.settings

import android.accounts.AccountManager
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.preference.PreferenceManager
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.account.signedIn
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class SignOutTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun logOutInTheSettingsEndsTheSessionRemovesTheAccountAndShowsTheWelcomeScreen() {
        signedIn(local.server, "olga", "olga@example.com", "olga-secret")
        val app = RuntimeEnvironment.getApplication()
        // The cast fails the test unless the flow already holds a ready user.
        val user = (AuthenticationControllerImpl.currentUserFlow.value as Resource.Ready<User?>).data!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Seeds an organizations entry so that its removal by logout can be checked.
        prefs.edit().putString("pref_current_organizations", "[]").apply()
        assertEquals(1, AccountManager.get(app).accounts.size)
        // Assigned during composition, then read by the waitFor conditions after the click.
        lateinit var nav: NavHostController
        val screen = ScreenNodes {
            nav = rememberNavController()
            BrisariaNavHost({ _, _, _ -> }, Modifier, "settings_route", user, nav)
        }

        screen.click("Log out")
        screen.waitFor("the welcome screen") { nav.currentDestination?.route == "authentication_selection_route" }
        screen.waitFor("its buttons") { screen.has("Continue as guest") }
        // The server must have received a POST to "/logout".
        assertTrue(local.server.requests.any { it.path == "/logout" && it.method == "POST" })
        // The old token must now be refused with 401 when organizations are fetched.
        assertEquals(401, AuthenticationControllerImpl.brisariaServerFacade.fetchOrganizations(user.userId, user.token).code)
        assertTrue(AccountManager.get(app).accounts.isEmpty())
        assertFalse(prefs.contains("pref_current_organizations"))
        // The user state flow must end at NotLoggedIn.
        assertEquals(UserState.NotLoggedIn, UserStateControllerImpl.userStateFlow.value)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class SignOutWithoutServerTest {
    @get:Rule
    val local = LocalServerRule()

    /** With the server out of reach the logout request fails, and the phone still signs out. */
    @Test
    fun logOutWithoutTheServerStillSignsOutOnThePhone() {
        signedIn(local.server, "pia", "pia@example.com", "pia-secret")
        val user = (AuthenticationControllerImpl.currentUserFlow.value as Resource.Ready<User?>).data!!
        lateinit var nav: NavHostController
        val screen = ScreenNodes {
            nav = rememberNavController()
            BrisariaNavHost({ _, _, _ -> }, Modifier, "settings_route", user, nav)
        }
        // Stopped only after the screen is composed, so sign-in and navigation work and only the
        // logout request finds no server.
        LocalServer.stop()

        screen.click("Log out")
        screen.waitFor("the welcome screen") { nav.currentDestination?.route == "authentication_selection_route" }
        // Even without the server's answer, the system account is removed and the state becomes
        // NotLoggedIn.
        assertTrue(AccountManager.get(RuntimeEnvironment.getApplication()).accounts.isEmpty())
        assertEquals(UserState.NotLoggedIn, UserStateControllerImpl.userStateFlow.value)
    }
}
