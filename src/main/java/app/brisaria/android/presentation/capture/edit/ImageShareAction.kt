/*
 * Function object that shares one image by passing its local path, wrapped as a file-based image
 * resource, to the supplied share handler.
 */
package app.brisaria.android.presentation.capture.edit

import app.brisaria.android.domain.model.capture.Capture

import com.brisaria.sdk.sequence.MLYImage

class ImageShareAction(
    private val onShareImageClick: (Capture.Companion.ImageResource) -> Unit,
    private val image: MLYImage
) : () -> Unit {
    override fun invoke() {
        onShareImageClick(Capture.Companion.ImageResource.FileBasedImageResource(image.path))
    }
}
