/*
 * Wires the confirm-password-change screen to its view model. UI state flows down from the view
 * model, and each user event (text edits, focus loss, submit) goes to the matching view model
 * method; back navigation and snackbars are left to the caller.
 */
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
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen stops
    // observing state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    ConfirmPasswordChangeScreen(
        uiState = uiState,
        onResetEmailClick = viewModel::onSetNewPasswordClicked,
        onPasswordUpdate = viewModel::updatePasswordText,
        onPasswordConfirmationUpdate = viewModel::updatePasswordConfirmationText,
        onPasswordLostFocus = viewModel::validatePassword,
        onPasswordConfirmationLostFocus = viewModel::validatePasswordConfirmation,
        onNavigateBack = onNavigationBack,
        onShowSnackBar = onShowSnackBar,
    )
}
