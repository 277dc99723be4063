/*
 * Shows the automatic-upload prompt while the view model's state says it is visible, and sends
 * every button press or dismissal back to that view model. The state is collected with lifecycle
 * awareness. Confirming enables uploads, which also closes the dialog. Cancelling or dismissing
 * only closes it and leaves the setting unchanged.
 */
package app.brisaria.android.presentation.dialog.automaticupload

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog

import com.brisaria.app.R

@Composable
fun AutomaticUploadDialog(viewModel: AutomaticUploadDialogViewModel) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Nothing is composed until the view model sets isShown to true, so this composable never
    // opens the dialog by itself.
    if (uiState.isShown) {
        BrisariaBaseDialog(
            title = stringResource(R.string.automatic_upload_dialog_title),
            message = stringResource(R.string.automatic_upload_dialog_description),
            positiveButtonText = stringResource(R.string.automatic_upload_dialog_positive_button),
            negativeButtonText = stringResource(R.string.automatic_upload_dialog_negative_button),
            onPositiveButtonClicked = { viewModel.enableAutomaticUploads() },
            onNegativeButtonClicked = { viewModel.hide() },
            onDismissRequest = { viewModel.hide() },
        )
    }
}
