/*
 * Argument-free callback that opens settings with a true flag. Its options, built by
 * SettingsPopUpTo, pop the stack back to the start destination.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController
import app.brisaria.android.presentation.settings.compose.navigateToSettings

class NavigateToSettingsAction(
    val navController: NavHostController,
    val startDestination: String,
) : () -> Unit {
    override fun invoke() {
        navController.navigateToSettings(
            true,
            SettingsPopUpTo(startDestination),
        )
    }
}
