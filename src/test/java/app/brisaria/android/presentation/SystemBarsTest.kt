/*
 * Starts the app and reads the window's light-bar flags: light status bars are set at first. Once
 * the theme controller switches to DARK, both the status and the navigation bar flags must be
 * cleared.
 */
package app.brisaria.android.presentation

import androidx.core.view.WindowCompat
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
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
class SystemBarsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theSystemBarsFollowTheChosenTheme() {
        val window = Device.start().screen.activity.window
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)

        ThemeControllerImpl.getInstance().setBrisariaTheme(BrisariaTheme.DARK)
        // Idling the main looper runs whatever the theme change queued there, so the bars are
        // checked after it has been applied.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)
    }
}
