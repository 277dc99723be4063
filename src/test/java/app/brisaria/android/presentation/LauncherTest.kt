package app.brisaria.android.presentation

import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.authentication.inThePackagesProcess
import com.facebook.soloader.SoLoader
import java.util.concurrent.atomic.AtomicBoolean
import libraries.passwordencryption.PasswordEncryptionController
import localserver.LocalServer
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** One test per class: a class runs in a process of its own, as the app's cold start on a phone. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LauncherTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aFreshInstallShowsTheOnboardingThenTheWelcomeScreenAndAGuestGoesHome() {
        val device = Device.start()
        assertTrue(device.screen.has("Capture the streets"))

        device.screen.click("Skip")
        device.settle()
        assertEquals(UserState.NotLoggedIn, UserStateControllerImpl.userStateFlow.value)
        assertTrue(listOf("Log in", "Sign up", "Continue as guest").all(device.screen::has))

        device.screen.click("Continue as guest")
        device.settle()
        assertEquals(UserState.TrialUsage, UserStateControllerImpl.userStateFlow.value)
        assertTrue(device.screen.has("Community news"))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ForegroundTest {
    @get:Rule
    val local = LocalServerRule()

    /** The process starts out of the server's reach (say, for a job), so its start-up fetch of the password key fails;
     * when the person opens the app later, its coming to the foreground fetches the key. */
    @Test
    fun thePasswordKeyThatTheProcessStartCouldNotGetIsFetchedWhenTheActivityStarts() {
        LocalServer.stop()
        SoLoader.setInTestMode()
        inThePackagesProcess()
        val fetching = PasswordEncryptionController::class.java.getDeclaredField("sIsKeyFetching").apply { isAccessible = true }.get(null) as AtomicBoolean
        repeat(200) { if (fetching.get()) Thread.sleep(25) }
        val server = LocalServer.start()

        val device = Device.start()
        device.screen.waitFor("the password key") { AuthenticationControllerImpl.encryptPassword("x")!!.startsWith("#PWD_ENC:2:") }
        assertEquals(1, server.requests.count { it.path == "/pwd_key_fetch" })
    }
}
