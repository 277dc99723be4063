package app.brisaria.android.presentation

import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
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
