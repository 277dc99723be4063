/*
 * Adds the forgot-password destination to a navigation graph and navigates to it through one
 * private route string, which both functions must share. On composition the destination logs a
 * screen view, gets a ForgotPasswordViewModel and passes it with both callbacks to
 * ForgotPasswordRoute.
 */
package app.brisaria.android.presentation.authentication.forgotpassword

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val FORGOT_PASSWORD_ROUTE = "forgot_password_route"

fun NavController.navigateToForgotPassword() {
    navigate(FORGOT_PASSWORD_ROUTE)
}

fun NavGraphBuilder.forgotPasswordScreen(
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit
) {
    composable(route = FORGOT_PASSWORD_ROUTE) {
        val activity = LocalContext.current.findActivity()
        // Keyed on Unit, so tracking runs once each time the destination enters composition rather
        // than on every recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.FORGOT_PASSWORD)
        }
        val forgotPasswordViewModel = viewModel<ForgotPasswordViewModel>()
        ForgotPasswordRoute(onNavigateBack, onNavigateToEmailApp, forgotPasswordViewModel)
    }
}
