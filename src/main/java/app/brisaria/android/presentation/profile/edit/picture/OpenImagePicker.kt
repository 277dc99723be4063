/*
 * Opens the system visual media picker through the given launcher.
 */
package app.brisaria.android.presentation.profile.edit.picture

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

private class OpenImagePicker(
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {

    override fun invoke() {
        // ImageOnly limits the picker to images, and the launcher's Uri? result is null when the
        // user cancels, matching what PickedImageUri accepts.
        imagePicker.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }
}
