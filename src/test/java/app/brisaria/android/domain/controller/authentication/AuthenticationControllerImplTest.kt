package app.brisaria.android.domain.controller.authentication

import android.accounts.AccountManager
import android.net.Uri
import app.brisaria.android.data.BrisariaServerFacade.Companion.HandledServerError
import app.brisaria.android.data.BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType
import app.brisaria.android.old.account.BrisariaAccountManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthenticationControllerImplTest {
    @get:Rule
    val local = LocalServerRule()
    private val auth = AuthenticationControllerImpl
    private val context get() = RuntimeEnvironment.getApplication()

    /** The app fetches the password key when it comes to the foreground; wait until it encrypts with it. */
    @Before
    fun fetchPasswordKey() {
        auth.moveForeground()
        repeat(200) { if (auth.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) return else Thread.sleep(25) }
    }

    private suspend fun signUp(username: String, email: String, password: String) {
        assertTrue(auth.register(username, email, password))
        val link = Uri.parse(local.server.outbox.last { it.to == email }.link)
        assertTrue(auth.brisariaServerFacade.confirmEmailAfterSignUp(email, link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)!!.isSuccessful)
    }

    private suspend fun loginError(email: String, password: String): ErrorType? =
        ((auth.logIn(email, password, context) as? AuthenticationController.LoginResult.Failure)?.error?.exception as? HandledServerError)?.errorType

    @Test
    fun signUpConfirmAndLogInStoreTheAccountWithTheUsernameFromTheServer() = runBlocking {
        signUp("anna_maps", "anna@example.com", "first-secret")

        assertTrue(auth.logIn("anna@example.com", "first-secret", context) is AuthenticationController.LoginResult.Success)

        assertEquals("anna@example.com", AccountManager.get(context).getAccountsByType("com.brisaria.app").single().name)
        assertEquals("anna_maps", BrisariaAccountManager.getUsername(context))
        val sent = local.server.requests.last { it.path == "/login" }.body
        assertTrue(sent, "#PWD_ENC:2:" in sent && "first-secret" !in sent)
    }

    @Test
    fun unconfirmedEmailWrongPasswordAndTakenEmailGiveTheAppsErrors() = runBlocking {
        assertTrue(auth.register("ben", "ben@example.com", "ben-secret"))
        assertEquals(ErrorType.UNCONFIRMED_EMAIL, loginError("ben@example.com", "ben-secret"))
        assertEquals(ErrorType.INCORRECT_PASSWORD, loginError("ben@example.com", "not-his"))
        assertEquals(ErrorType.UNRECOGNIZED_EMAIL, loginError("nobody@example.com", "ben-secret"))

        val error = async(start = CoroutineStart.UNDISPATCHED) { auth.authenticationErrorFlow.first() }
        assertFalse(auth.register("ben2", "ben@example.com", "other"))
        assertEquals(ErrorType.EMAIL_TAKEN, (error.await().exception as HandledServerError).errorType)
    }

    @Test
    fun aResetPasswordReplacesTheOldOne() = runBlocking {
        signUp("cara", "cara@example.com", "old-secret")
        val asked = CompletableDeferred<AuthenticationController.ForgetPasswordResponse>()
        auth.requestPasswordReset("cara@example.com") { asked.complete(it) }
        assertEquals(AuthenticationController.ForgetPasswordResponse.Success, asked.await())
        val nonce = Uri.parse(local.server.outbox.last().link).getQueryParameter("nonce")!!

        assertEquals(AuthenticationController.ForgetPasswordResponse.Success, auth.confirmPasswordReset("cara@example.com", nonce, "new-secret"))

        assertEquals(ErrorType.INCORRECT_PASSWORD, loginError("cara@example.com", "old-secret"))
        assertTrue(auth.logIn("cara@example.com", "new-secret", context) is AuthenticationController.LoginResult.Success)
    }
}
