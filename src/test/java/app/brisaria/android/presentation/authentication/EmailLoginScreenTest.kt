/*
 * Tests for the email login route, run against a local server. loginScreen starts the app and
 * registers an account through the authentication controller. It then confirms the account with
 * the nonce taken from the confirmation mail. Last, it hosts EmailLoginRoute with a LoginViewModel
 * whose completion callback sets home. Each test types into the fields and clicks through
 * ScreenNodes, then polls with waitFor. At the end it checks which accounts of the app's type the
 * system AccountManager holds.
 */
package app.brisaria.android.presentation.authentication

import android.accounts.AccountManager
import android.net.Uri
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.authentication.login.EmailLoginRoute
import app.brisaria.android.presentation.authentication.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EmailLoginScreenTest {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Set only by the view model callback given in loginScreen; login completes on background
     * work, so tests poll it with waitFor rather than reading it right after the click.
     */
    private var home = false

    private fun loginScreen(): ScreenNodes {
        startTheApp()
        runBlocking {
            assertTrue(AuthenticationControllerImpl.register("carla", "carla@example.com", "carla-secret"))
            // The confirmation link carries the nonce as a query parameter; last takes the newest
            // mail to this address, and throws if there is none.
            val link = Uri.parse(local.server.outbox.last { it.to == "carla@example.com" }.link)
            // The test confirms the email straight through the server facade, so the account can
            // log in without going through the confirmation screen.
            AuthenticationControllerImpl.brisariaServerFacade.confirmEmailAfterSignUp(
                "carla@example.com", link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
        }
        val viewModel = LoginViewModel(RuntimeEnvironment.getApplication()) { home = true }
        return ScreenNodes { EmailLoginRoute({}, {}, {}, viewModel, {}) }
    }

    @Test
    fun loggingInStoresTheAccountAndGoesHome() {
        val screen = loginScreen()
        screen.type("Email", "carla@example.com")
        screen.type("Password", "carla-secret")
        screen.click("Log in")
        screen.waitFor("the homepage") { home }

        val context = RuntimeEnvironment.getApplication()
        // single() fails the test if no account, or more than one, was stored under the app's
        // account type.
        assertEquals("carla@example.com", AccountManager.get(context).getAccountsByType("com.brisaria.app").single().name)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        val screen = loginScreen()
        screen.type("Email", "carla@example.com")
        screen.type("Password", "not-carlas")
        screen.click("Log in")
        // The test polls for the server's message text; the dialog's other text is then checked
        // once it is showing.
        screen.waitFor("the error dialog") { screen.has("The password you entered is incorrect") }

        assertTrue(screen.has("Incorrect password"))
        // A rejected password must leave the system AccountManager with no account of the app's
        // type.
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.brisaria.app").size)
    }
}
