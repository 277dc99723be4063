/*
 * Passes the navigation and snackbar callbacks and four view models, all unchanged, to
 * LocalCapturesUploadScreen, so a navigation host can supply them in one call.
 */
package app.brisaria.android.presentation.capture.uploads

import androidx.compose.runtime.Composable
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

/**
 * Holds no state of its own, and every dependency arrives as a parameter, so the caller owns and
 * scopes each view model.
 */
@Composable
fun LocalCapturesUploadRoute(
    onNavigateBack: () -> Unit,
    onNavigateToCapture: (capture: Capture) -> Unit,
    onShowSnackBar: (message: String) -> Unit,
    localCapturesUploadViewModel: LocalCapturesUploadViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
    deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel
) {
    // The back navigation callback is passed in as the screen's back-press handler.
    LocalCapturesUploadScreen(
        onBackPressed = onNavigateBack,
        onNavigateToCapture = onNavigateToCapture,
        onShowSnackBar = onShowSnackBar,
        localCapturesUploadViewModel = localCapturesUploadViewModel,
        automaticUploadDialogViewModel = automaticUploadDialogViewModel,
        guestDialogViewModel = guestDialogViewModel,
        deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
    )
}
