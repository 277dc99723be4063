package app.brisaria.android.presentation.capture

import com.brisaria.sdk.sequence.MLYImage

/**
 * Per-item onClick lambda for capture image grid items.
 *
 * Responsible for two branches:
 *   - multi-select enabled → toggle selection via the ViewModel
 *   - multi-select disabled → forward to [onNavigateToCaptureImageDetails] with the
 *     current editable-capture id (or empty string if null) and the image [index]
 */
internal class ImageClickAction(
    private val uiState: LocalCaptureDetailsViewModel.CaptureDetailsUiState,
    private val selected: Boolean,
    private val localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    private val image: MLYImage,
    private val onNavigateToCaptureImageDetails: (String, Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        if (uiState.isMultiSelectEnabled) {
            // selected is the value captured when this action was built. A click toggles relative
            // to that value.
            if (selected) {
                localCaptureDetailsViewModel.deselectImage(image)
            } else {
                localCaptureDetailsViewModel.selectImage(image)
            }
        } else {
            // A null capture sends an empty id. The index is the one given at construction.
            onNavigateToCaptureImageDetails(uiState.editableCapture?.id.orEmpty(), index)
        }
    }
}
