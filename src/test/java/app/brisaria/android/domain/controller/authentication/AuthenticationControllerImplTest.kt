/*
 * Runs AuthenticationControllerImpl end to end against the server from LocalServerRule: sign-up,
 * email confirmation, login, password reset and account deletion. Before each test the app is
 * brought to the foreground, and setup waits until encryptPassword output begins with
 * "#PWD_ENC:2:". Tests take confirmation and reset links from the server's outbox and read its
 * request log to see what the app sent. They also check the Android accounts the controller leaves
 * behind.
 */
package app.brisaria.android.domain.controller.authentication

import android.accounts.AccountManager
import android.net.Uri
import android.os.Looper
import app.brisaria.android.data.BrisariaServerFacade.Companion.HandledServerError
import app.brisaria.android.data.BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType
import app.brisaria.android.old.account.BrisariaAccountManager
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AuthenticationControllerImplTest {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Used as a single object, so every test works on the same controller.
     */
    private val auth = AuthenticationControllerImpl
    /**
     * A getter, so each access returns the Application that Robolectric made for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** The app starts (with the server up) and fetches the password key; wait until it encrypts with it. */
    @Before
    fun startTheApp() {
        SoLoader.setInTestMode()
        // Robolectric makes a new Application (with its own AccountManager) per test in the same
        // process; the account manager that BrisariaAccountManager keeps is dropped as a new process would.
        BrisariaAccountManager::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        // Reading context starts the lazily loaded Application before the controller is used.
        context
        auth.moveForeground()
        // Polls up to 200 times at 25 ms, about five seconds. It returns as soon as the output
        // carries the prefix; on timeout it goes on into the test without failing.
        repeat(200) { if (auth.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) return else Thread.sleep(25) }
    }

    private suspend fun signUp(username: String, email: String, password: String) {
        assertTrue(auth.register(username, email, password))
        // The confirmation link is the last mail sent to this address; its nonce query parameter
        // confirms the account.
        val link = Uri.parse(local.server.outbox.last { it.to == email }.link)
        assertTrue(auth.brisariaServerFacade.confirmEmailAfterSignUp(email, link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)!!.isSuccessful)
    }

    /**
     * Gives null for a success, or for a failure whose exception isn't a HandledServerError, so
     * asserting a specific ErrorType fails in both cases.
     */
    private suspend fun loginError(email: String, password: String): ErrorType? =
        ((auth.logIn(email, password, context) as? AuthenticationController.LoginResult.Failure)?.error?.exception as? HandledServerError)?.errorType

    @Test
    fun signUpConfirmAndLogInStoreTheAccountWithTheUsernameFromTheServer() = runBlocking {
        signUp("anna_maps", "anna@example.com", "first-secret")

        assertTrue(auth.logIn("anna@example.com", "first-secret", context) is AuthenticationController.LoginResult.Success)

        assertEquals("anna@example.com", AccountManager.get(context).getAccountsByType("com.brisaria.app").single().name)
        assertEquals("anna_maps", BrisariaAccountManager.getUsername(context))
        val sent = local.server.requests.last { it.path == "/login" }.body
        // The login body must hold the encrypted prefix and not the plain password; the body
        // itself is the assertion's message.
        assertTrue(sent, "#PWD_ENC:2:" in sent && "first-secret" !in sent)
    }

    @Test
    fun unconfirmedEmailWrongPasswordAndTakenEmailGiveTheAppsErrors() = runBlocking {
        assertTrue(auth.register("ben", "ben@example.com", "ben-secret"))
        assertEquals(ErrorType.UNCONFIRMED_EMAIL, loginError("ben@example.com", "ben-secret"))
        assertEquals(ErrorType.INCORRECT_PASSWORD, loginError("ben@example.com", "not-his"))
        assertEquals(ErrorType.UNRECOGNIZED_EMAIL, loginError("nobody@example.com", "ben-secret"))

        // Started UNDISPATCHED, so the collector is waiting on the flow before register runs and
        // can't miss the error it emits.
        val error = async(start = CoroutineStart.UNDISPATCHED) { auth.authenticationErrorFlow.first() }
        // Registering with an email already taken returns false and reports EMAIL_TAKEN through
        // the error flow.
        assertFalse(auth.register("ben2", "ben@example.com", "other"))
        assertEquals(ErrorType.EMAIL_TAKEN, (error.await().exception as HandledServerError).errorType)
    }

    @Test
    fun aResetPasswordReplacesTheOldOne() = runBlocking {
        signUp("cara", "cara@example.com", "old-secret")
        val asked = CompletableDeferred<AuthenticationController.ForgetPasswordResponse>()
        auth.requestPasswordReset("cara@example.com") { asked.complete(it) }
        assertEquals(AuthenticationController.ForgetPasswordResponse.Success, asked.await())
        // The reset link is taken from the last mail in the whole outbox, which is the reset mail
        // just requested.
        val nonce = Uri.parse(local.server.outbox.last().link).getQueryParameter("nonce")!!

        assertEquals(AuthenticationController.ForgetPasswordResponse.Success, auth.confirmPasswordReset("cara@example.com", nonce, "new-secret"))

        assertEquals(ErrorType.INCORRECT_PASSWORD, loginError("cara@example.com", "old-secret"))
        assertTrue(auth.logIn("cara@example.com", "new-secret", context) is AuthenticationController.LoginResult.Success)
    }

    @Test
    fun deletingTheAccountNeedsItsPasswordAndRemovesItEverywhere() = runBlocking {
        signUp("dora", "dora@example.com", "dora-secret")
        auth.logIn("dora@example.com", "dora-secret", context)
        // Idling runs the login's pending main-looper work before deletion starts.
        shadowOf(Looper.getMainLooper()).idle()
        // Wraps the callback-based deleteAccount in a suspend call that returns its response.
        suspend fun delete(password: String) = CompletableDeferred<AuthenticationController.DeleteAccountResponse>()
            .also { result -> auth.deleteAccount(password, "moving away", true) { result.complete(it) } }.await()

        // A wrong password leaves the account in place, as the following successful delete with
        // the right password shows.
        assertEquals(AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD, delete("not-hers"))
        assertEquals(AuthenticationController.DeleteAccountResponse.SUCCESS, delete("dora-secret"))

        assertEquals(ErrorType.UNRECOGNIZED_EMAIL, loginError("dora@example.com", "dora-secret"))
        // Local removal may finish after the callback, so this polls up to 200 rounds, idling the
        // main looper each time. It returns once no account is left and fails otherwise.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (AccountManager.get(context).accounts.isEmpty()) return@runBlocking else Thread.sleep(25)
        }
        fail("the local account stays")
    }
}
