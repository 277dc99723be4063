package app.brisaria.android.presentation.leaderboard

import androidx.compose.runtime.Composable

/**
 * Route wrapper for the leaderboard screen
 * Passes navigation callbacks and the ViewModel to the screen
 * 
 * @param onNavigateToProfile Callback to navigate to a user's profile
 * @param onNavigateBack Callback when user navigates back from leaderboard
 * @param leaderboardViewModel ViewModel for state management
 */
@Composable
fun LeaderboardRoute(
    onNavigateToProfile: (String) -> Unit,
    onNavigateBack: () -> Unit,
    leaderboardViewModel: LeaderboardViewModel
) {
    // Callbacks pass through unchanged, so navigation decisions stay with the caller and the
    // screen only reports which profile or back action was chosen.
    LeaderboardScreen(
        onUserClick = onNavigateToProfile,
        onBackClick = onNavigateBack,
        viewModel = leaderboardViewModel
    )
}
