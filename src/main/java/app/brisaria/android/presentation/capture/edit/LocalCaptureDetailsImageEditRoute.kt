/*
 * A composable entry point that passes the back and share callbacks and both view models straight
 * to LocalCaptureDetailsImageEditScreen, adding no state or logic of its own.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.runtime.Composable
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel

@Composable
internal fun LocalCaptureDetailsImageEditRoute(
    onNavigateBack: () -> Unit,
    onShareImage: (Capture.Companion.ImageResource) -> Unit,
    localCaptureDetailsImageEditViewModel: LocalCaptureDetailsImageEditViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel,
) {
    // The back callback becomes the screen's back click, and the share callback receives the
    // Capture image resource passed on a share click.
    LocalCaptureDetailsImageEditScreen(
        onBackClick = onNavigateBack,
        onShareImageClick = onShareImage,
        viewModel = localCaptureDetailsImageEditViewModel,
        deleteImageDialogViewModel = deleteImageDialogViewModel,
    )
}
