/*
 * Function object reporting a delete outcome: on success it shows a pluralized message for the
 * image count in a snackbar, and on failure it only clears the loading indicator.
 */
package app.brisaria.android.presentation.capture.edit

import android.content.Context

import com.brisaria.app.R

class DeleteButtonDeleteResult(
    private val context: Context,
    private val onShowSnackBar: (message: String) -> Unit,
    private val viewModel: LocalCaptureDetailsImageEditViewModel
) : (Boolean, Int) -> Unit {
    override fun invoke(success: Boolean, numberOfImages: Int) {
        if (success) {
            val deletedImagesMessage: String = context.resources.getQuantityString(
                R.plurals.image_local_delete_message, numberOfImages
            )
            onShowSnackBar(deletedImagesMessage)
        } else {
            // The success branch leaves the loading flag untouched; only failure resets it here.
            viewModel.displayLoading(displayLoading = false)
        }
    }
}
