package app.brisaria.android.presentation.onboarding

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * Navigates to the onboarding route.
 */
fun NavController.navigateToOnboarding() {
  this.navigate(ONBOARDING_ROUTE)
}

/**
 * Adds the onboarding screen to the navigation graph.
 *
 * @param onNavigateBack Callback invoked when back navigation is requested.
 */
fun NavGraphBuilder.onboardingScreen(onNavigateBack: () -> Unit) {
  composable(route = ONBOARDING_ROUTE) {
    // Scoped to this back stack entry, so the view model survives recomposition while the screen
    // stays on the stack.
    val viewModel: OnboardingViewModel = viewModel()
    OnboardingRoute(onNavigateBack = onNavigateBack, onboardingViewModel = viewModel)
  }
}

/**
 * Shared by navigateToOnboarding and the graph entry, so both resolve to the same destination.
 */
private const val ONBOARDING_ROUTE: String = "onboarding_route"
