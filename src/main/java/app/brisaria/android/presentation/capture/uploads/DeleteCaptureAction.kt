/*
 * Forwards a delete request to the delete dialog's view model. The deleted callback is wrapped so
 * that it shows the configured snackbar message first.
 */
package app.brisaria.android.presentation.capture.uploads

import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel

internal class DeleteCaptureAction(private val deleteCaptureDialogViewModel:DeleteCaptureDialogViewModel,
                          private val onShowSnackBar: (String) -> Unit,
                          private val captureDeletedMessage:String):(CaptureSequence,()->Unit,()-> Unit)->Unit {

    override fun invoke(captureToDelete: CaptureSequence, deletedCallback: () -> Unit, notDeletedCallback: () -> Unit) {
        // The not-deleted callback is passed on unchanged. Only the deleted path also shows the
        // snackbar.
        deleteCaptureDialogViewModel.show(captureToDelete,
            CaptureDeletedSnackBarAction(onShowSnackBar,
                captureDeletedMessage,deletedCallback),notDeletedCallback)
    }

}
