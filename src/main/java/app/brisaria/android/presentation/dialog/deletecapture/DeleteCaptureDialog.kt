/*
 * Shows the delete-confirmation dialog while the view model's state says it is shown. The confirm
 * button goes to delete(), and both the cancel button and dismissal go to dontDelete().
 */
package app.brisaria.android.presentation.dialog.deletecapture

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButtonVisualType

import com.brisaria.app.R

@Composable
fun DeleteCaptureDialog(
    viewModel: DeleteCaptureDialogViewModel
) {
    // Collection pauses while the lifecycle is below STARTED, and each new isShown value
    // recomposes this function.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // When false nothing is emitted, so hiding the dialog only takes flipping this flag.
    if (uiState.value.isShown) {
        BrisariaBaseDialog(
            title = stringResource(id = R.string.capture_delete_dialog_title),
            message = stringResource(id = R.string.capture_delete_dialog_message),
            positiveButtonText = stringResource(id = R.string.capture_delete_dialog_delete_button),
            negativeButtonText = stringResource(id = R.string.cancel),
            positiveButtonVisualType = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED_ERROR,
            onPositiveButtonClicked = { viewModel.delete() },
            onNegativeButtonClicked = { viewModel.dontDelete() },
            onDismissRequest = { viewModel.dontDelete() },
        )
    }
}
