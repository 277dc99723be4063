/*
 * Wraps content in MaterialTheme with fixed typography and shapes, and picks the color scheme from
 * the theme that the shared ThemeControllerImpl currently selects. The selection is collected as
 * lifecycle-aware state, so a theme change recomposes this and restyles all the content beneath
 * it.
 */
package app.brisaria.android.common.design.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.theme.colors.darkColors
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.shapes.brisariaMaterialShapes
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl

@Composable
fun BrisariaTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider {
        val theme = ThemeControllerImpl.getInstance().selectedTheme.collectAsStateWithLifecycle().value
        val colorScheme = when (theme) {
            BrisariaTheme.LIGHT -> lightColors
            BrisariaTheme.DARK -> darkColors
            // SYSTEM_DEFAULT follows the device setting; for example, with the system in dark mode
            // it yields darkColors.
            BrisariaTheme.SYSTEM_DEFAULT -> if (isSystemInDarkTheme()) {
                darkColors
            } else {
                lightColors
            }
        }

        val typography = brisariaTypography

        val shapes = brisariaMaterialShapes

        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            shapes = shapes,
            content = content
        )
    }
}
