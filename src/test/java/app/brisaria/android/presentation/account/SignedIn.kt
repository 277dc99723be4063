package app.brisaria.android.presentation.account

import android.net.Uri
import android.os.Looper
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.authentication.startTheApp
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Compose keeps the main thread's frame dispatcher, bound to that thread's Choreographer, in a thread local; Robolectric
 * gives each test a new Choreographer, so screens of a later test in the same run would wait for frames that never come. */
fun freshComposeFrames() {
    (Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher").getDeclaredField("currentThread")
        .apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
}

/** Starts the app, signs a user up on the local server, confirms the email from its link and logs in. */
fun signedIn(server: LocalServer, username: String, email: String, password: String) = runBlocking {
    startTheApp()
    freshComposeFrames()
    val auth = AuthenticationControllerImpl
    assertTrue(auth.register(username, email, password))
    val link = Uri.parse(server.outbox.last { it.to == email }.link)
    auth.brisariaServerFacade.confirmEmailAfterSignUp(email, link.getQueryParameter("nonce")!!, AuthenticationController.APP_TOKEN)
    assertTrue(auth.logIn(email, password, RuntimeEnvironment.getApplication()) is AuthenticationController.LoginResult.Success)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The login's result for these credentials, straight from the server. */
fun logsIn(email: String, password: String) = runBlocking {
    AuthenticationControllerImpl.logIn(email, password, RuntimeEnvironment.getApplication()) is AuthenticationController.LoginResult.Success
}
