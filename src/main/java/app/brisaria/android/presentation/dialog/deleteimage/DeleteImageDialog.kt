/*
 * Draws the delete confirmation only while the view model reports isShown, with its title and
 * message pluralised by numberOfImages. The positive button calls delete. Dismissing the dialog
 * and the cancel button both call dontDelete, so either way the callbacks fire and the view model
 * hides the dialog.
 */
package app.brisaria.android.presentation.dialog.deleteimage

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import com.brisaria.app.R

@Composable
fun DeleteImageDialog(
    viewModel: DeleteImageDialogViewModel,
) {
    // Recomposes whenever show or hide changes the state; once isShown turns false, nothing is
    // drawn.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle().value

    if (uiState.isShown) {
        // The count picks the plural form: one image uses the singular text, and three use the
        // plural.
        val title = pluralStringResource(R.plurals.image_delete_dialog_title,
            uiState.numberOfImages)
        val message = pluralStringResource(R.plurals.image_delete_dialog_message,
            uiState.numberOfImages)
        val deleteButton = stringResource(R.string.capture_delete_dialog_delete_button)
        val cancel = stringResource(R.string.cancel)
        BrisariaBaseDialog(
            onDismissRequest = { viewModel.dontDelete() },
            title = title,
            message = message,
            positiveButtonText = deleteButton,
            negativeButtonText = cancel,
            onPositiveButtonClicked = { viewModel.delete() },
            onNegativeButtonClicked = { viewModel.dontDelete() },
            positiveButtonVisualType = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED_ERROR,
        )
    }
}
