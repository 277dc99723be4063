package app.brisaria.android.presentation.account.password.confirm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ConfirmPasswordChangeRoute(
    onNavigationBack: () -> Unit,
    viewModel: ConfirmPasswordChangeViewModel,
    onShowSnackBar: (String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes are not observed in
    // the background; each new value recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The screen stays stateless; every input is forwarded to the view model.
    ConfirmPasswordChangeScreen(
        uiState = uiState,
        onSetNewPasswordClick = viewModel::onSetNewPasswordClicked,
        onUpdatePassword = viewModel::updatePasswordText,
        onUpdatePasswordConfirmation = viewModel::updatePasswordConfirmationText,
        onValidatePassword = viewModel::validatePassword,
        onValidatePasswordConfirmation = viewModel::validatePasswordConfirmation,
        onNavigationBack = onNavigationBack,
        onShowSnackBar = onShowSnackBar,
    )
}
