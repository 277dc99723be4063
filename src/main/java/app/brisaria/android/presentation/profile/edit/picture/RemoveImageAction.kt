/*
 * Asks the view model to remove the current profile image.
 */
package app.brisaria.android.presentation.profile.edit.picture

internal class RemoveImageAction(
    private val editProfilePictureViewModel: EditProfilePictureViewModel,
) : () -> Unit {

    override fun invoke() {
        editProfilePictureViewModel.removeImage()
    }
}
