/*
 * Shows the password-change screen from the view model's current state and sends the reset click
 * to requestPasswordChange.
 */
package app.brisaria.android.presentation.account.password.request

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun RequestPasswordChangeRoute(
    onNavigateBack: () -> Unit,
    requestPasswordChangeViewModel: RequestPasswordChangeViewModel,
    onNavigateToEmailApp: () -> Unit
) {
    // Reading value here recomposes the route on every new state; collection pauses while the
    // lifecycle is below started.
    val requestPasswordChangeViewState = requestPasswordChangeViewModel.uiState.collectAsStateWithLifecycle()
        .value

    RequestPasswordChangeScreen(
        uiState = requestPasswordChangeViewState,
        onResetEmailClick = { requestPasswordChangeViewModel.requestPasswordChange() },
        onNavigateBack = onNavigateBack,
        onNavigateToEmailApp = onNavigateToEmailApp
    )
}
