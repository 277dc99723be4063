/*
 * Drives the change-password flow in a bare navigation host. The request screen makes the local
 * server mail a reset link. The link's uri is then navigated to, which reaches the confirmation
 * screen, where the new password is set. The nav field is assigned inside the composition, so
 * requestTheLink must run before setFromTheLink.
 */
package app.brisaria.android.presentation.account

import android.net.Uri
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.presentation.account.password.changePasswordConfirmationScreen
import app.brisaria.android.presentation.account.password.changePasswordRequestScreen
import app.brisaria.android.presentation.account.password.navigateToChangePasswordScreen
import app.brisaria.android.presentation.authentication.ScreenNodes
import localserver.LocalServerRule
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
class ChangePasswordTest {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Messages the confirmation screen passes to its last callback; the test looks here for the
     * success text.
     */
    private val snacks = mutableListOf<String>()
    /**
     * Assigned during the first composition of the ScreenNodes content, so it can be used only
     * after that screen is built.
     */
    private lateinit var nav: NavHostController

    /** Asks for the change from the request screen and returns the link the server mailed. */
    private fun requestTheLink(): Pair<ScreenNodes, String> {
        signedIn(local.server, "pia", "pia@example.com", "pia-old-secret")
        val screen = ScreenNodes {
            nav = rememberNavController()
            NavHost(nav, "start") {
                composable("start") {}
                changePasswordRequestScreen({}, {})
                // When finished, the confirmation screen pops itself off the back stack.
                changePasswordConfirmationScreen({ nav.popBackStack() }, { snacks += it })
            }
        }
        // The host settles on its start first (navigating during its first frames leaves the screen blank).
        repeat(10) { screen.idle() }
        // The request route is entered by navigation, not as the start destination.
        nav.navigateToChangePasswordScreen()
        screen.waitFor("the user's email") { screen.has("pia@example.com") }
        screen.click("Send reset link")
        // Waits for a mail to this address whose link contains reset_password. The newest mail's
        // link is what gets returned.
        screen.waitFor("the mail") { local.server.outbox.any { it.to == "pia@example.com" && "reset_password" in it.link } }
        screen.waitFor("check your email") { screen.has("Check your email") }
        return screen to local.server.outbox.last().link
    }

    private fun setFromTheLink(screen: ScreenNodes, link: String, password: String) {
        // Navigating by uri only works if a destination declares a matching deep link; Navigation
        // throws otherwise.
        nav.navigate(Uri.parse(link))
        // The request screen's text must be gone, so only the confirmation screen is shown.
        screen.waitFor("the confirmation screen alone") { screen.has("New password") && !screen.has("We will send a link") }
        screen.type("New password", password)
        screen.type("Confirm new password", password)
        // The confirmation screen's button carries the same label as the request screen's.
        screen.click("Send reset link")
    }

    @Test
    fun theLinkFromTheRequestSetsANewPassword() {
        val (screen, link) = requestTheLink()
        setFromTheLink(screen, link, "pia-new-secret")
        screen.waitFor("the success message") { "Your password has been changed" in snacks }

        // logsIn asks the server directly, so these checks cover the stored password itself, not
        // just the screen's message.
        assertTrue(logsIn("pia@example.com", "pia-new-secret"))
        assertFalse(logsIn("pia@example.com", "pia-old-secret"))
    }
}
