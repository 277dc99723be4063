/*
 * Robolectric tests of the settings screen in a 400 by 2400 dp window. settings() builds the
 * settings and theme view models and composes a screen that shows SettingsRoute until its theme
 * callback fires. It then shows ThemeSelectionRoute in its place, and that route's back callback
 * returns to settings. The theme callback also increments themes, so a test can count how often
 * the theme entry was used. The tests check that each toggle reaches both the shared preferences
 * and the controller's flow, that help and terms start activities for their URLs, and that the
 * dark theme changes both the stored id and the system bars.
 */
package app.brisaria.android.presentation.settings

import android.net.Uri
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.colors.darkColors
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.theme.BrisariaTheme as SelectedTheme
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel
import app.brisaria.android.presentation.settings.compose.SettingsRoute
import app.brisaria.android.presentation.showSystemUI
import app.brisaria.android.presentation.theme.ThemeSelectionRoute
import app.brisaria.android.presentation.theme.ThemeSelectionViewModel
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsScreenTest {
    @get:Rule
    val local = LocalServerRule()
    /**
     * Counts calls of the theme callback; JUnit makes a new instance for each test, so each test
     * starts at 0.
     */
    private var themes = 0

    /** The settings screen; its theme entry opens the theme screen in its place. */
    private fun settings(): ScreenNodes {
        startTheApp()
        val app = RuntimeEnvironment.getApplication()
        val settings = SettingsViewModel.Factory(app) {}.create(SettingsViewModel::class.java)
        val theme = ThemeSelectionViewModel.Factory(app).create(ThemeSelectionViewModel::class.java)
        return ScreenNodes {
            // Kept in remembered state, so flipping it recomposes the screen with the other route.
            var themeShown by remember { mutableStateOf(false) }
            if (themeShown) ThemeSelectionRoute(theme) { themeShown = false }
            else SettingsRoute({}, {}, {}, { themes++; themeShown = true }, {}, {}, {}, settings)
        }
    }

    @Test
    fun eachToggleIsKeptAndReadBackByTheController() {
        val screen = settings()
        val controller = SettingsControllerImpl.getInstance()
        // Maps each toggle's title to its preference key and the controller flow that mirrors it;
        // a title and its key need not read alike.
        val toggles = mapOf(
            "Manual capture" to ("pref_key_manual_capture" to controller.manualCapture),
            "Dim screen while capturing" to ("pref_power_saving_mode" to controller.dimScreen),
            "Save images to the gallery" to ("pref_shared_storage_enabled" to controller.sharedStorageEnabled),
            "Flash on capture" to ("key_animate_shutter_on_capture" to controller.flashAnimation),
            "Show map while capturing" to ("pref_hide_map_preview" to controller.hideMapPreview),
            "Upload on Wi-Fi only" to ("pref_key_upload_wifi_only" to controller.uploadOnWifiOnly),
            "Upload automatically" to ("pref_automatic_upload" to controller.automaticUploads),
        )
        for ((title, setting) in toggles) {
            val (key, flow) = setting
            val before = flow.value
            screen.click(title)
            // The default passed to getBoolean is the old value, so an unwritten key fails too:
            // with before false, a missing key reads false and the expected value is true.
            assertEquals(title, !before, controller.prefs.getBoolean(key, before))
            assertEquals(title, !before, flow.value)
        }
    }

    @Test
    fun helpAndTermsOpenTheBrowserOnTheirPages() {
        val screen = settings()
        assertTrue(screen.has("Version 1.0"))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        screen.click("Help")
        // nextStartedActivity hands over, and removes, the intent that the last click started, so
        // each check sees only its own click.
        assertEquals(Uri.parse(SettingsViewModel.HELP_URL), app.nextStartedActivity.data)
        screen.click("Terms of use")
        assertEquals(Uri.parse(SettingsViewModel.TERMS_OF_USE_URL), app.nextStartedActivity.data)
    }

    @Test
    fun choosingTheDarkThemeDrawsDarkAndDarkensTheSystemBars() {
        // Starts from the light theme so that the first check can expect light status bars.
        ThemeControllerImpl.getInstance().setBrisariaTheme(SelectedTheme.LIGHT)
        val screen = settings()
        val window = screen.activity.window
        // Runs showSystemUI before reading the insets controller, because that call sets how the
        // bars look for the current theme.
        fun lightBars() = screen.activity.showSystemUI().let { WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars }
        assertTrue(lightBars())
        screen.click("Theme")
        screen.click("Dark")

        assertEquals(1, themes)
        // The dark theme's id must be stored under "pref_theme"; null as the default makes a
        // missing entry fail.
        assertEquals(SelectedTheme.DARK.id, ThemeControllerImpl.getInstance().prefs.getString("pref_theme", null))
        assertFalse(lightBars())
        var background = Color.Unspecified
        // Composes a separate BrisariaTheme and idles it so that the lambda has run and stored the
        // scheme's background before the comparison.
        ScreenNodes { BrisariaTheme { background = MaterialTheme.colorScheme.background } }.idle()
        assertEquals(darkColors.background, background)
    }
}
