/*
 * Connects the registration view model to the stateless registration screen. The composable
 * collects the model's UI state with lifecycle awareness and passes it down. Each screen event
 * becomes either a view model call or one of the navigation callbacks supplied by the caller.
 */
package app.brisaria.android.presentation.authentication.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.presentation.findActivity

@Composable
fun RegistrationRoute(
    onNavigateToLogin: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit,
    registrationViewModel: RegistrationViewModel
){
    val context = LocalContext.current
    // Resolved here and captured by the sign-up lambda because saving the password through
    // CredentialManager needs an activity, not just any context.
    val activity = context.findActivity()

    // Recomposes the screen whenever the model replaces its state, and collection pauses while the
    // lifecycle is below started.
    val registrationUiState by registrationViewModel.uiState.collectAsStateWithLifecycle()

    RegistrationScreen(
        uiState = registrationUiState,
        onSignUpClick = { registrationViewModel.signUp(activity) },
        onLoginClick = onNavigateToLogin,
        onBackClick = onNavigateBack,
        onNoInternetDialogPositiveClick = {registrationViewModel.onPositiveButtonNoInternetErrorDialogClick()},
        onErrorDialogPositiveClick = {registrationViewModel.onPositiveButtonErrorDialogClick()},
        onEmailUpdate = {registrationViewModel.updateEmail(it)},
        onEmailFieldLostFocus = {registrationViewModel.validateEmailWithAnalytics()},
        onUsernameUpdate = {registrationViewModel.updateUsername(it)},
        onUsernameFieldLostFocus = {registrationViewModel.validateUsernameWithAnalytics()},
        onPasswordUpdate = {registrationViewModel.updatePassword(it)},
        onPasswordFieldLostFocus = {registrationViewModel.validatePasswordWithAnalytics()},
        onOpenEmailApp = onNavigateToEmailApp,
    )
}
