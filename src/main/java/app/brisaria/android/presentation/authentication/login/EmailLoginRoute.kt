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
    val activity = LocalContext.current.findActivity()
    // Keyed on Unit, so the credential check runs once when this route enters composition rather
    // than on every recomposition; leaving and returning runs it again.
    LaunchedEffect(Unit) {
        emailLoginViewModel.asyncCheckForCredentials(activity = activity)
    }
    // Collection pauses while the lifecycle is below STARTED, so updates made in the background
    // show only once the screen is visible.
    val uiState by emailLoginViewModel.uiState.collectAsStateWithLifecycle()
    EmailLoginScreen(
        uiState = uiState,
        onNavigateToRegister = onNavigateToRegister,
        onLoginClick = { emailLoginViewModel.onLoginClick(activity) },
        onNavigateToForgotPassword = onNavigateToForgotPassword,
        onNavigateBack = onNavigateBack,
        onNoInternetErrorDismiss = { emailLoginViewModel.onPositiveButtonNoInternetErrorDialogClick() },
        onLoginErrorDismiss = { emailLoginViewModel.onPositiveButtonErrorDialogClick() },
        onEmailChanged = { emailLoginViewModel.updateEmail(it) },
        onEmailFieldFocused = { emailLoginViewModel.validateEmailWithAnalytics() },
        onPasswordChanged = { emailLoginViewModel.updatePassword(it) },
        onPasswordFieldFocused = { emailLoginViewModel.validatePassword() },
        onShowSnackbar = onShowSnackbar,
        onEmailConfirmInputShake = { emailLoginViewModel.resetEmailConfirmation() },
    )
}
