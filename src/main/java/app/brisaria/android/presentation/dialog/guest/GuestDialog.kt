/*
 * Shows a guest prompt dialog while the view model's state marks it as shown, offering sign-up or
 * continuing as a guest.
 */
package app.brisaria.android.presentation.dialog.guest

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import com.brisaria.app.R

@Composable
fun GuestDialog(
    viewModel: GuestDialogViewModel
) {
    // Collected with the lifecycle, so updates are gathered only while the screen is at least
    // started.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()

    if (uiState.value.isShown) {
        // Dismissing the dialog is handled the same as choosing to continue as a guest.
        BrisariaBaseDialog(
            title = stringResource(R.string.guest_dialog_title),
            message = stringResource(R.string.guest_dialog_description),
            positiveButtonText = stringResource(R.string.guest_dialog_positive_button),
            negativeButtonText = stringResource(R.string.guest_dialog_negative_button),
            onPositiveButtonClicked = viewModel::signUp,
            onNegativeButtonClicked = viewModel::continueAsGuest,
            onDismissRequest = viewModel::continueAsGuest
        )
    }
}
