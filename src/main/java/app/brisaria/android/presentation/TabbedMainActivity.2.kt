package app.brisaria.android.presentation

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl

/** Hide the navigation bars.
 * @param forceWhiteStatusBarText when true, the status and navigation bar content is drawn light regardless of the
 * selected theme, so only use it where the bars are always on a dark background.
 */
@Suppress("DEPRECATION")
fun Activity.hideSystemUI(forceWhiteStatusBarText: Boolean = false) {
        // A light appearance means dark bar icons. Forcing false draws light icons for a dark
        // background, and otherwise the icons follow the app theme so they contrast with it.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = if (forceWhiteStatusBarText) false else !isDarkModeOn()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =if (forceWhiteStatusBarText) false else !isDarkModeOn()
        // Only the navigation bars are hidden and the status bar stays visible. A swipe shows the
        // bars briefly, then they hide again.
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
}

@Suppress("DEPRECATION")
fun Activity.showSystemUI() {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDarkModeOn()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =!isDarkModeOn()
        // systemBars covers both the status and navigation bars, so this also reverses
        // hideSystemUI.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}



/**
 * An explicit app theme overrides the device setting. Only SYSTEM_DEFAULT reads the night-mode
 * bits of the current configuration.
 */
fun Context.isDarkModeOn() = when (ThemeControllerImpl.getInstance().selectedTheme.value) {
    BrisariaTheme.SYSTEM_DEFAULT -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    BrisariaTheme.DARK -> true
    BrisariaTheme.LIGHT -> false
}
