/*
 * Registers the theme selection destination and a NavController extension that reaches it through
 * the same private route string; on entry the destination logs a screen view, then builds its view
 * model and shows ThemeSelectionRoute.
 */
package app.brisaria.android.presentation.theme

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val THEME_SELECTION_ROUTE = "theme_selection_route"

fun NavController.navigateToThemeSelection() {
    this.navigate(THEME_SELECTION_ROUTE)
}

fun NavGraphBuilder.themeSelectionScreen(onNavigateBack: () -> Unit) {
    composable(route = THEME_SELECTION_ROUTE) {
        val activity = LocalContext.current.findActivity()
        // Keyed on Unit, so the screen view is logged once per entry into composition rather than
        // on each recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics
                .trackScreenView(activity, ScreenName.APP_THEME)
        }
        val application = LocalContext.current.findActivity().application
        val themeSelectionViewModel: ThemeSelectionViewModel =
            viewModel(factory = ThemeSelectionViewModel.Factory(application))
        ThemeSelectionRoute(themeSelectionViewModel, onNavigateBack)
    }
}
