/*
 * A single test of the reset-password route. It starts the app and registers an account through
 * the controller, then hosts ForgotPasswordRoute and submits the email. It then waits for two
 * things in turn: a mail in the local server's outbox to that address whose link contains
 * reset_password, and the screen's check-email text.
 */
package app.brisaria.android.presentation.authentication

import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.authentication.forgotpassword.ForgotPasswordRoute
import app.brisaria.android.presentation.authentication.forgotpassword.ForgotPasswordViewModel
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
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
class ForgotPasswordScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun sendingTheResetEmailMailsTheLinkAndAsksToCheckTheEmail() {
        startTheApp()
        // assertTrue fails the test at once if the server refuses the registration, before any
        // screen is built.
        runBlocking { assertTrue(AuthenticationControllerImpl.register("erik", "erik@example.com", "erik-secret")) }
        val viewModel = ForgotPasswordViewModel(RuntimeEnvironment.getApplication())
        val screen = ScreenNodes { ForgotPasswordRoute({}, {}, viewModel) }
        screen.type("Email", "erik@example.com")
        screen.click("Send email")
        // The outbox is filled by the server's own handling, so waitFor idles the main looper and
        // sleeps between checks.
        screen.waitFor("the reset mail") { local.server.outbox.any { it.to == "erik@example.com" && "reset_password" in it.link } }

        screen.waitFor("check your email") { screen.has("Check your email") }
    }
}
