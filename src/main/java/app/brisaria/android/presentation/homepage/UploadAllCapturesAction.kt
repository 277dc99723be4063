/*
 * Handles an upload-all click by login state. A logged-in user starts uploading every capture, and
 * the automatic-upload dialog is then asked to show if it needs to. A guest only gets the guest
 * dialog.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

class UploadAllCapturesAction(
  private val uiState: HomepageViewModel.HomepageUiState,
  private val homepageViewModel: HomepageViewModel,
  private val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
  private val guestDialogViewModel: GuestDialogViewModel,
) : () -> Unit {
  override fun invoke() {
    if (uiState.isLoggedIn) {
      homepageViewModel.uploadAllCaptures()
      automaticUploadDialogViewModel.showIfNeeded()
    } else {
      guestDialogViewModel.show()
    }
  }
}
