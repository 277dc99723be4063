/*
 * Adds the registration screen to a Compose navigation graph and lets a NavController open it
 * through one shared route string. When the screen is composed, it records a sign-up screen view
 * and builds the view model with the application and homepage callback. The other callbacks go to
 * RegistrationRoute.
 */
package app.brisaria.android.presentation.authentication.registration

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val REGISTRATION_ROUTE = "registration_route"

fun NavController.navigateToRegistration() {
  navigate(REGISTRATION_ROUTE)
}

fun NavGraphBuilder.registrationScreen(
  onNavigateToLogin: () -> Unit,
  onNavigateToEmailApp: () -> Unit,
  onNavigateToHomepage: () -> Unit,
  onNavigateBack: () -> Unit
) {
  composable(REGISTRATION_ROUTE) {
    val activity = LocalContext.current.findActivity()
    // Keyed on Unit, so the screen view is tracked once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
      AnalyticsManager.analytics.trackScreenView(activity, ScreenName.SIGN_UP)
    }
    val application = LocalContext.current.findActivity().application
    // The factory runs only when this back stack entry has no view model yet, so later
    // recompositions reuse the first onNavigateToHomepage.
    val registrationViewModel: RegistrationViewModel = viewModel(
      factory = RegistrationViewModel.Factory(
        application,
        onNavigateToHomepage
      )
    )

    RegistrationRoute(
      onNavigateToLogin = onNavigateToLogin,
      onNavigateBack = onNavigateBack,
      onNavigateToEmailApp = onNavigateToEmailApp,
      registrationViewModel = registrationViewModel
    )
  }
}
