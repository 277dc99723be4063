/*
 * Sign-up tests against the local server. signUp starts the app, fills the registration route's
 * three fields and clicks Sign up, then returns the screen for the caller to poll. One test checks
 * that the server then holds the account and a mail to that address. The other signs up twice with
 * the same email and expects the server's error instead of the check-email page.
 */
package app.brisaria.android.presentation.authentication

import app.brisaria.android.presentation.authentication.registration.RegistrationRoute
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel
import localserver.LocalServerRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class RegistrationScreenTest {
    @get:Rule
    val local = LocalServerRule()

    private fun signUp(email: String, username: String): ScreenNodes {
        startTheApp()
        // The completion callback is empty; results are read from the screen and the local server,
        // not from navigation.
        val viewModel = RegistrationViewModel(RuntimeEnvironment.getApplication()) {}
        return ScreenNodes { RegistrationRoute({}, {}, {}, viewModel) }.apply {
            type("Email address", email)
            type("Username", username)
            type("Password", "dora-secret")
            click("Sign up")
        }
    }

    @Test
    fun signingUpCreatesTheAccountAndAsksToCheckTheEmail() {
        val screen = signUp("dora@example.com", "dora")
        screen.waitFor("the check-email page") { screen.has("Check your email") }

        assertNotNull(local.server.account("dora@example.com"))
        assertNotNull(local.server.outbox.lastOrNull { it.to == "dora@example.com" })
    }

    @Test
    fun aTakenEmailShowsTheServersError() {
        // Waits until the server holds the first account, so the second sign-up meets an email
        // that is already taken.
        signUp("dora@example.com", "dora").waitFor("the first sign-up") { local.server.account("dora@example.com") != null }
        val screen = signUp("dora@example.com", "dora2")
        screen.waitFor("the error dialog") { screen.has("An account with this email already exists") }

        // The error dialog replaces the check-email page, so that text must be absent.
        assertFalse(screen.has("Check your email"))
    }
}
