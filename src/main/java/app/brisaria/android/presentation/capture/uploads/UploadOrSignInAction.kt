/*
 * Click handler for the uploads screen's "Upload all" button: logged-in users upload everything
 * and may see the automatic-upload prompt, while guests get the sign-in dialog instead.
 */
package app.brisaria.android.presentation.capture.uploads

import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

internal class UploadOrSignInAction(
    private val uiState: LocalCapturesUploadViewModel.LocalCapturesUploadUiState,
    private val localCapturesUploadViewModel: LocalCapturesUploadViewModel,
    private val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    private val guestDialogViewModel: GuestDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        // The uiState is fixed when the object is built, so the decision uses that snapshot.
        if (uiState.isLoggedIn) {
            localCapturesUploadViewModel.uploadAll()
            automaticUploadDialogViewModel.showIfNeeded()
        } else {
            guestDialogViewModel.show()
        }
    }
}
