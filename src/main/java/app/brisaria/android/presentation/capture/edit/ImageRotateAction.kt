/*
 * Function object bound to one image that asks the view model to rotate that image when invoked.
 */
package app.brisaria.android.presentation.capture.edit

import com.brisaria.sdk.sequence.MLYImage

class ImageRotateAction(
    private val viewModel: LocalCaptureDetailsImageEditViewModel,
    private val image: MLYImage
) : () -> Unit {
    override fun invoke() {
        viewModel.rotateImage(image = image)
    }
}
