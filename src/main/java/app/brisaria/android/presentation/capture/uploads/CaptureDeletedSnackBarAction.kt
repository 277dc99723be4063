/*
 * Shows the given message through the snackbar callback, then runs the deleted callback.
 */
package app.brisaria.android.presentation.capture.uploads

internal class CaptureDeletedSnackBarAction(private val onShowSnackBar: (String) -> Unit,
                                   private val captureDeletedMessage:String,
                                   private val deletedCallback : () -> Unit):()->Unit {

    override fun invoke() {
        // The message is shown before the deleted callback runs.
        onShowSnackBar(captureDeletedMessage)
        deletedCallback()
    }

}
