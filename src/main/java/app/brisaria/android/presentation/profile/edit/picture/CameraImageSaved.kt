/*
 * Reports the camera's save result to the view model, submitting the captured file only when
 * saving succeeded.
 */
package app.brisaria.android.presentation.profile.edit.picture

import java.io.File

internal class CameraImageSaved(
    private val editProfilePictureViewModel: EditProfilePictureViewModel,
    private val file: File?,
) : (Boolean) -> Unit {

    override fun invoke(imageSaved: Boolean) {
        if (imageSaved) {
            // The file must be non-null whenever saving succeeds, since it is asserted here.
            editProfilePictureViewModel.submitImage(image = file!!)
        }
    }
}
