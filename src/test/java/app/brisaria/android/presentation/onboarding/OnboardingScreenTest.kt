/*
 * Checks that the onboarding tutorial is due on a first run and that finishing it records it as
 * seen. A minimal NavHost holds an empty start destination plus the onboarding graph, and a
 * LaunchedEffect navigates to onboarding once the graph exists. The test taps Next and then Skip,
 * and the screen's callback sets a local flag. Afterwards both the controller and the stored
 * preference must report the tutorial as shown.
 */
package app.brisaria.android.presentation.onboarding

import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.preference.PreferenceManager
import app.brisaria.android.domain.controller.onboarding.OnboardingControllerImpl
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import localserver.LocalServerRule
import org.junit.Assert.assertFalse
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
class OnboardingScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTutorialShowsOnTheFirstRunAndNotOnceFinished() {
        startTheApp()
        // Precondition: on a fresh start the controller asks for onboarding; the final checks
        // expect this to have turned false.
        assertTrue(OnboardingControllerImpl().showOnboarding())
        var back = false
        val screen = ScreenNodes {
            val nav = rememberNavController()
            // NavHost needs a start destination, so an empty "start" screen sits under onboarding,
            // and onboarding is pushed on top of it.
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                onboardingScreen { back = true }
            }
            // LaunchedEffect(Unit) runs once after the first composition, when the graph is
            // already set up.
            androidx.compose.runtime.LaunchedEffect(Unit) { nav.navigateToOnboarding() }
        }
        screen.waitFor("the tutorial") { screen.has("Next") && screen.has("Skip") }
        screen.click("Next")
        screen.click("Skip")

        assertTrue(back)
        assertFalse(OnboardingControllerImpl().showOnboarding())
        // A missing key reads as false and fails the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_mly_onboarding_showed", false))
    }
}
