/*
 * Success callback used by DeleteCaptureHandler: shows the deletion message, then runs the
 * caller's callback.
 */
package app.brisaria.android.presentation.profile

class DeletedCallbackAction(
    private val onShowSnackBar: (String) -> Unit,
    private val captureDeletedMessage: String,
    private val deletedCallback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShowSnackBar(captureDeletedMessage)
        deletedCallback()
    }
}
