/*
 * After a real sign-in stores an account and its tokens, starts the authenticator service and
 * checks that its binder speaks the system's account-authenticator interface. It then asks an
 * AccountAuthenticator for tokens. The signed-in account gets the stored token; an unknown account
 * gets an intent to log in instead.
 */
package app.brisaria.android.presentation.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import app.brisaria.android.old.account.AccountAuthenticator
import app.brisaria.android.old.account.BrisariaAccountConstants
import app.brisaria.android.presentation.account.signedIn
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BrisariaAuthenticatorServiceTest {
    @get:Rule
    val local = LocalServerRule()

    /** The system's authenticator hands out the token that the login stored, and sends an account without one to log in. */
    @Test
    fun theAuthenticatorHandsOutTheLoginsTokenAndSendsAnAccountWithoutOneToLogIn() {
        signedIn(local.server, "ines", "ines@example.com", "ines-secret")
        // Robolectric creates the service as the system would before binding. Binding with the
        // authenticator action must return the IAccountAuthenticator binder.
        val service = Robolectric.buildService(BrisariaAuthenticatorService::class.java).create().get()
        assertEquals("android.accounts.IAccountAuthenticator",
            service.onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)).interfaceDescriptor)
        val accounts = AccountManager.get(service)
        // single fails if the sign-in left no account of this type, or more than one.
        val account = accounts.getAccountsByType(BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA).single()
        val authenticator = AccountAuthenticator(service)

        // Asked for read-only, yet by the assertion below it must be the very token stored under
        // full access.
        val token = authenticator.getAuthToken(null, account, BrisariaAccountConstants.AUTH_TOKEN_TYPE_READ_ONLY, null)
            .getString(AccountManager.KEY_AUTHTOKEN)
        assertNotNull(token)
        assertEquals(accounts.peekAuthToken(account, BrisariaAccountConstants.AUTH_TOKEN_TYPE_FULL_ACCESS), token)
        // This account is never added to AccountManager, so the authenticator has no token for it.
        val stranger = Account("nobody@example.com", BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA)
        val login = authenticator.getAuthToken(null, stranger, BrisariaAccountConstants.AUTH_TOKEN_TYPE_FULL_ACCESS, null)
        // Instead of a token, the reply carries an intent aimed at the app's own package.
        assertEquals(service.packageName,
            login.getParcelable(AccountManager.KEY_INTENT, Intent::class.java)!!.`package`)
    }
}
