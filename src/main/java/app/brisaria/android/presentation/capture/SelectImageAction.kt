/*
 * Selects one image and then turns multi-select on, in that order, so selection mode starts with
 * that image already chosen.
 */
package app.brisaria.android.presentation.capture

import com.brisaria.sdk.sequence.MLYImage

/**
 * Lambda that selects an image and enables multi-select.
 */
internal class SelectImageAction(
    private val localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    private val image: MLYImage,
) : Function0<Unit> {
    override fun invoke() {
        localCaptureDetailsViewModel.selectImage(image)
        localCaptureDetailsViewModel.toggleMultiSelect(true)
    }
}
