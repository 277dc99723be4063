/*
 * Starts deletion of a capture sequence by handing it to the delete dialog's view model, wrapping
 * the success callback so that a confirmation snackbar appears before the caller's own callback
 * runs.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel

class DeleteCaptureHandler(
    private val deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
    private val onShowSnackBar: (String) -> Unit,
    private val captureDeletedMessage: String,
) : (CaptureSequence, () -> Unit, () -> Unit) -> Unit {
    override fun invoke(
        captureToDelete: CaptureSequence,
        deletedCallback: () -> Unit,
        notDeletedCallback: () -> Unit,
    ) {
        // The not-deleted callback is passed through unwrapped, so no snackbar is shown on that
        // path.
        deleteCaptureDialogViewModel.show(
            captureToDelete,
            DeletedCallbackAction(onShowSnackBar,
                captureDeletedMessage,
                deletedCallback),
            notDeletedCallback
        )
    }
}
