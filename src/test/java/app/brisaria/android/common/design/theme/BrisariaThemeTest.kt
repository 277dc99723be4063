/*
 * Checks that the theme selection decides the color scheme a Compose screen draws with. Each test
 * sets a selection through ThemeControllerImpl, composes BrisariaTheme in a freshly set-up
 * activity, and compares the background it exposes with darkColors or lightColors. The night
 * qualifier puts the device into night mode for two tests. Under it, SYSTEM_DEFAULT is checked to
 * follow the device and LIGHT to override it.
 */
package app.brisaria.android.common.design.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import app.brisaria.android.common.design.theme.colors.darkColors
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import app.brisaria.android.domain.controller.theme.BrisariaTheme as SelectedTheme

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BrisariaThemeTest {
    // The manifest's Application starts before the screen; SoLoader's test mode stands for the
    // native library folder that Robolectric lacks.
    @Before
    fun noNativeLibraryFolder() = SoLoader.setInTestMode()

    /** Selects [theme] through the controller and returns the background a screen is drawn on. */
    private fun backgroundWith(theme: SelectedTheme): Color {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The selection is set before setContent, so the first composition already sees it.
        ThemeControllerImpl.getInstance().setBrisariaTheme(theme)
        // Stays Unspecified if the content never composes, which makes every assertion fail.
        var background = Color.Unspecified
        activity.setContent {
            BrisariaTheme { background = MaterialTheme.colorScheme.background }
        }
        // Composition is posted to the main looper; idling it runs the content lambda, so
        // background holds the scheme's color before it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return background
    }

    @Test
    fun darkSelectionDrawsWithTheDarkScheme() {
        assertEquals(darkColors.background, backgroundWith(SelectedTheme.DARK))
    }

    @Test
    fun lightSelectionDrawsWithTheLightScheme() {
        assertEquals(lightColors.background, backgroundWith(SelectedTheme.LIGHT))
    }

    @Test
    @Config(qualifiers = "night")
    fun systemDefaultFollowsTheDevicesNightMode() {
        assertEquals(darkColors.background, backgroundWith(SelectedTheme.SYSTEM_DEFAULT))
    }

    @Test
    @Config(qualifiers = "night")
    fun lightSelectionOutranksTheDevicesNightMode() {
        // An explicit LIGHT must win over the night mode that the qualifier sets.
        assertEquals(lightColors.background, backgroundWith(SelectedTheme.LIGHT))
    }
}
