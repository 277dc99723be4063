/*
 * Connects ForgotPasswordViewModel to the stateless ForgotPasswordScreen: it collects the view
 * model's uiState and maps each screen event to either a view model method or a navigation
 * callback.
 */
package app.brisaria.android.presentation.authentication.forgotpassword

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun ForgotPasswordRoute(
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit,
    forgotPasswordViewModel: ForgotPasswordViewModel
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // updates resume only when the screen is visible again.
    val uiState = forgotPasswordViewModel.uiState.collectAsStateWithLifecycle().value
    ForgotPasswordScreen(
        uiState = uiState,
        onSendEmail = forgotPasswordViewModel::sendPasswordResetEmail,
        onOpenEmailApp = onNavigateToEmailApp,
        onBackClick = onNavigateBack,
        onNoInternetDialogPositiveClick = forgotPasswordViewModel::onPositiveButtonNoInternetErrorDialogClick,
        onErrorDialogPositiveClick = forgotPasswordViewModel::onPositiveButtonErrorDialogClick,
        onEmailUpdate = { email ->
            forgotPasswordViewModel.updateEmail(email)
        },
        onEmailFieldLostFocus = forgotPasswordViewModel::validateEmail
    )
}
