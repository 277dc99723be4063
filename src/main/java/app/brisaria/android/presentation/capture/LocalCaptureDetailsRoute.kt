/*
 * Composable entry point for the local capture details screen. It takes the navigation callbacks
 * and the view models for the screen and for its automatic-upload, guest and delete-image dialogs,
 * and passes them unchanged to LocalCaptureDetailsScreen. It keeps no state of its own.
 */
package app.brisaria.android.presentation.capture

import androidx.compose.runtime.Composable
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

@Composable
fun LocalCaptureDetailsRoute(
    onNavigateBack: () -> Unit,
    onNavigateToCaptureImageDetails: (String, Int) -> Unit,
    onNavigateToMap: () -> Unit,
    onShowSnackBar: (String) -> Unit,
    localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel
) {
    // onNavigateBack becomes the screen's back-click handler. onNavigateToMap takes no capture id,
    // unlike navigateToMap on the nav controller, so the caller has to bind the id into the
    // lambda.
    LocalCaptureDetailsScreen(
        onBackClick = onNavigateBack,
        onNavigateToCaptureImageDetails = onNavigateToCaptureImageDetails,
        onNavigateToMap = onNavigateToMap,
        onShowSnackBar = onShowSnackBar,
        localCaptureDetailsViewModel = localCaptureDetailsViewModel,
        automaticUploadDialogViewModel = automaticUploadDialogViewModel,
        guestDialogViewModel = guestDialogViewModel,
        deleteImageDialogViewModel = deleteImageDialogViewModel
    )
}
