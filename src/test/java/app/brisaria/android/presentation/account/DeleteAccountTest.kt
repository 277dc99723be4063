/*
 * Signs a user in and hosts the two delete-account screens, starting at the overview. It ticks the
 * image option, moves to the details, then tries a wrong and then the right password. Only the
 * right one must remove the server's account and send a deletion request with delete_images:true.
 * It must also report through snacks, call the sign-out callback and leave AccountManager with no
 * accounts.
 */
package app.brisaria.android.presentation.account

import android.accounts.AccountManager
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.presentation.account.delete.details.deleteAccountDetailsScreen
import app.brisaria.android.presentation.account.delete.details.navigateToDeleteAccountDetails
import app.brisaria.android.presentation.account.delete.overview.deleteAccountOverviewScreen
import app.brisaria.android.presentation.authentication.ScreenNodes
import localserver.LocalServerRule
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class DeleteAccountTest {
    @get:Rule
    val local = LocalServerRule()
    private lateinit var nav: NavHostController
    /**
     * Set by the details screen's first callback, which the test counts as the sign-out.
     */
    private var signedOut = false
    private val snacks = mutableListOf<String>()

    @Test
    fun theAccountGoesWithItsImagesOnceThePasswordIsRight() {
        signedIn(local.server, "vera", "vera@example.com", "vera-secret")
        val screen = ScreenNodes {
            nav = rememberNavController()
            NavHost(nav, "delete_account_overview_route") {
                // The overview's first callback is what moves on to the details screen.
                deleteAccountOverviewScreen({ nav.navigateToDeleteAccountDetails() }, {})
                deleteAccountDetailsScreen({ signedOut = true }, {}, { snacks += it })
            }
        }
        screen.waitFor("the overview") { screen.has("Also delete my images") }
        screen.click("Also delete my images")
        screen.click("Delete")
        // The overview's checkbox text must be gone, so the details screen is the one on show.
        screen.waitFor("the details") { screen.has("Enter your password to confirm.") && !screen.has("Also delete my images") }

        // A wrong password must keep the account on the server and show the error.
        screen.type("Confirm password", "not-veras")
        screen.click("Delete")
        screen.waitFor("the wrong password") { screen.has("Incorrect password") }
        assertNotNull(local.server.account("vera@example.com"))

        screen.type("Confirm password", "vera-secret")
        screen.click("Delete")
        screen.waitFor("the sign-out") { signedOut }
        assertTrue("Your account has been deleted" in snacks)
        assertNull(local.server.account("vera@example.com"))
        // The doc query parameter must name the deletion operation and carry the image flag. The
        // !! is reached only when the first check found a doc.
        assertTrue(local.server.requests.any { "request_user_account_deletion" in it.query["doc"].orEmpty() && "delete_images:true" in it.query["doc"]!! })
        // The device's AccountManager must end with no accounts at all, not just none for this
        // user.
        screen.waitFor("the local account to go") { AccountManager.get(RuntimeEnvironment.getApplication()).accounts.isEmpty() }
    }
}
