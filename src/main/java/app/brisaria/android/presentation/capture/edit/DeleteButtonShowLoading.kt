/*
 * Function object that switches the view model's loading indicator on each time it is invoked.
 */
package app.brisaria.android.presentation.capture.edit

class DeleteButtonShowLoading(
      private val viewModel: LocalCaptureDetailsImageEditViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.displayLoading(displayLoading = true)
    }
}
