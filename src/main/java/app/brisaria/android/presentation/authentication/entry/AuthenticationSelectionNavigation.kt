/*
 * Registers the authentication selection screen in a navigation graph and offers a call that opens
 * it on a cleared back stack. The screen logs a welcome view once, then passes three navigation
 * callbacks to AuthenticationSelectionRoute.
 */
package app.brisaria.android.presentation.authentication.entry

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

internal const val AUTHENTICATION_SELECTION_ROUTE = "authentication_selection_route"

fun NavController.navigateToAuthenticationSelection() {
    this.navigate(AUTHENTICATION_SELECTION_ROUTE) {
        // popUpTo(0) removes every back-stack entry, so this screen has nothing behind it to
        // return to.
        popUpTo(0)
        launchSingleTop = true
    }
}

fun NavGraphBuilder.authenticationSelectionScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToRegistration: () -> Unit,
    onNavigateToHomepageAsGuest: () -> Unit
) {
    composable(route = AUTHENTICATION_SELECTION_ROUTE) {
        val activity = LocalContext.current.findActivity()
        // Keyed on Unit, the view is tracked once per entry into composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.WELCOME)
        }
        AuthenticationSelectionRoute(
            onNavigateToLogin = onNavigateToLogin,
            onNavigateToRegistration = onNavigateToRegistration,
            onNavigateToHomepageAsGuest = onNavigateToHomepageAsGuest
        )
    }
}
