package app.brisaria.android.presentation.leaderboard

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val LEADERBOARD_ROUTE = "leaderboard_route"

/**
 * Navigate to the leaderboard screen
 */
fun NavController.navigateToLeaderboard() {
    navigate(LEADERBOARD_ROUTE)
}

/**
 * Add the leaderboard screen to the navigation graph
 * @param onNavigateToProfile Callback to navigate to a user's profile
 * @param onNavigateBack Callback when user navigates back from leaderboard
 */
fun NavGraphBuilder.leaderboardScreen(
    onNavigateToProfile: (String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    composable(route = LEADERBOARD_ROUTE) {
        val context = LocalContext.current
        val activity = context.findActivity()

        // Keyed on Unit, so the screen view is tracked once each time this entry enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.LEADERBOARDS)
        }

        // Scoped to this back stack entry, so the same instance survives recomposition and
        // configuration changes until the entry is popped.
        val leaderboardViewModel: LeaderboardViewModel = viewModel()

        LeaderboardRoute(
            onNavigateToProfile = onNavigateToProfile,
            onNavigateBack = onNavigateBack,
            leaderboardViewModel = leaderboardViewModel,
        )
    }
}
