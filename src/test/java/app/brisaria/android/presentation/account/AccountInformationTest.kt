/*
 * Signs a user in and builds the account-information route straight around a new view model. It
 * requests a data download, then checks the listed request, its date and the GraphQL call the
 * server received. A second screen with a fresh view model must list the same request, so the
 * listing cannot rest on the first view model's memory.
 */
package app.brisaria.android.presentation.account

import app.brisaria.android.presentation.account.information.AccountInformationViewModel
import app.brisaria.android.presentation.account.information.RequestAccountInfoRoute
import app.brisaria.android.presentation.authentication.ScreenNodes
import java.text.DateFormat
import java.util.Date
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
class AccountInformationTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aRequestedDownloadIsListedWhenTheScreenOpensAgain() {
        signedIn(local.server, "omar", "omar@example.com", "omar-secret")
        // The view model is built on the Robolectric Application directly, not obtained through a
        // navigation host.
        val vm = AccountInformationViewModel(RuntimeEnvironment.getApplication())
        val first = ScreenNodes { RequestAccountInfoRoute({}, vm, {}) }
        first.waitFor("the request button") { first.has("Request my data") }
        first.click("Request my data")
        first.waitFor("the new request") { first.has("Available") && first.has("Download") }
        // Expects today's date in the default locale's medium style, so the request is stamped
        // with the day the test runs.
        assertTrue(first.has("Requested on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date())))
        assertTrue(local.server.requests.any { it.path == "/graphql" && "9560343174078920" in it.body })

        // A new view model, so nothing carries over in memory from the first screen.
        val again = ScreenNodes { RequestAccountInfoRoute({}, AccountInformationViewModel(RuntimeEnvironment.getApplication()), {}) }
        again.waitFor("the earlier request") { again.has("Available") && again.has("Download") }
    }
}
