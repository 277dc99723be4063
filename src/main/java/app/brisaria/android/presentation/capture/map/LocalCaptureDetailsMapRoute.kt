/*
 * Composable entry point that passes the back callback and the three view models, unchanged, to
 * LocalCaptureDetailsMapScreen.
 */
package app.brisaria.android.presentation.capture.map

import androidx.compose.runtime.Composable
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

@Composable
fun LocalCaptureDetailsMapRoute(
    onNavigateBack: () -> Unit,
    localCaptureDetailsMapViewModel: LocalCaptureDetailsMapViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
) {
    // The arguments are positional, so their order must match the screen's parameter order.
    LocalCaptureDetailsMapScreen(
        onNavigateBack,
        localCaptureDetailsMapViewModel,
        automaticUploadDialogViewModel,
        guestDialogViewModel,
    )
}
