/*
 * Connects the email login screen to LoginViewModel: it runs a one-time credential check, renders
 * the view model's state, and routes each screen callback to a view model method or to a
 * caller-supplied navigation or snackbar callback.
 */
package app.brisaria.android.presentation.authentication.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.presentation.findActivity

@Composable
fun EmailLoginRoute(
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onNavigateBack: () -> Unit,
    emailLoginViewModel: LoginViewModel,
    onShowSnackbar: (String) -> Unit,
) {
    // The activity is taken from the composition context because both the credential check and the
    // login click pass it to the view model.
    val activity = LocalContext.current.findActivity()
    // Keying on Unit runs the check once when the route enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) {
        emailLoginViewModel.asyncCheckForCredentials(activity = activity)
    }
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val uiState by emailLoginViewModel.uiState.collectAsStateWithLifecycle()
    EmailLoginScreen(
        uiState = uiState,
        onSignUpClick = onNavigateToRegister,
        onLoginClick = { emailLoginViewModel.onLoginClick(activity) },
        onForgotPasswordClick = onNavigateToForgotPassword,
        onBackClick = onNavigateBack,
        onNoInternetDialogPositiveClick = { emailLoginViewModel.onPositiveButtonNoInternetErrorDialogClick() },
        onErrorDialogPositiveClick = { emailLoginViewModel.onPositiveButtonErrorDialogClick() },
        onEmailUpdate = { emailLoginViewModel.updateEmail(it) },
        onEmailFieldLostFocus = { emailLoginViewModel.validateEmailWithAnalytics() },
        onPasswordUpdate = { emailLoginViewModel.updatePassword(it) },
        onPasswordFieldLostFocus = { emailLoginViewModel.validatePassword() },
        onShowSnackbar = onShowSnackbar,
        onEmailConfirmed = { emailLoginViewModel.resetEmailConfirmation() },
    )
}
