package app.brisaria.android.presentation.account.password.request

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun RequestPasswordChangeRoute(
    onNavigationBack: () -> Unit,
    requestPasswordChangeViewModel: RequestPasswordChangeViewModel,
    onNavigateToEmailApp: () -> Unit
) {
    // Collection runs only while the lifecycle is at least STARTED; reading value here recomposes
    // the screen on each new state.
    val requestPasswordChangeViewState = requestPasswordChangeViewModel.uiState.collectAsStateWithLifecycle()
        .value

    RequestPasswordChangeScreen(
        uiState = requestPasswordChangeViewState,
        onRequestPasswordChange = { requestPasswordChangeViewModel.requestPasswordChange() },
        onNavigationBack = onNavigationBack,
        onNavigateToEmailApp = onNavigateToEmailApp
    )
}
