/*
 * Passes a picked image Uri to the view model.
 */
package app.brisaria.android.presentation.profile.edit.picture

import android.net.Uri

internal class PickedImageUri(
    private val editProfilePictureViewModel: EditProfilePictureViewModel,
) : (Uri?) -> Unit {

    override fun invoke(uri: Uri?) {
        // A null Uri means nothing was picked, so nothing is submitted.
        if (uri != null) {
            editProfilePictureViewModel.submitImage(uri = uri)
        }
    }
}
