package app.brisaria.android.presentation.authentication.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.presentation.findActivity

/**
 * Connects RegistrationViewModel to the stateless RegistrationScreen. Each field has a change
 * callback and a separate validate callback, and validation goes through the analytics-reporting
 * variants.
 */
@Composable
fun RegistrationRoute(
    onNavigateToLogin: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit,
    registrationViewModel: RegistrationViewModel
){
    val context = LocalContext.current
    // signUp receives this activity, not the composition context.
    val activity = context.findActivity()

    // Collection pauses while the lifecycle is below STARTED, so state is not gathered in the
    // background.
    val registrationUiState by registrationViewModel.uiState.collectAsStateWithLifecycle()

    RegistrationScreen(
        uiState = registrationUiState,
        onSignUp = { registrationViewModel.signUp(activity) },
        onNavigateToLogin = onNavigateToLogin,
        onNavigateBack = onNavigateBack,
        onNoInternetErrorDialogClick = {registrationViewModel.onPositiveButtonNoInternetErrorDialogClick()},
        onErrorDialogClick = {registrationViewModel.onPositiveButtonErrorDialogClick()},
        onEmailChange = {registrationViewModel.updateEmail(it)},
        onEmailValidate = {registrationViewModel.validateEmailWithAnalytics()},
        onUsernameChange = {registrationViewModel.updateUsername(it)},
        onUsernameValidate = {registrationViewModel.validateUsernameWithAnalytics()},
        onPasswordChange = {registrationViewModel.updatePassword(it)},
        onPasswordValidate = {registrationViewModel.validatePasswordWithAnalytics()},
        onNavigateToEmailApp = onNavigateToEmailApp,
    )
}
