package app.brisaria.android.presentation.capture

/**
 * Implementation of [LocalCaptureDetailsNavController] that forwards each navigation request to a lambda.
 *
 * @property onNavigateToMap Lambda function that navigates to map screen with the given captureId.
 * @property onNavigateToCaptureImageDetails Lambda function that navigates to capture image details screen with the given captureId and index.
 * @property onNavigateToHomepage Lambda function that navigates to the homepage.
 * @property onNavigateBack Lambda function that navigates back to previous screen.
 */
class LocalCaptureDetailsNavigator(
    private val onNavigateToMap: (String) -> Unit,
    private val onNavigateToCaptureImageDetails: (String, Int) -> Unit,
    private val onNavigateToHomepage: () -> Unit,
    private val onNavigateBack: () -> Unit
) : LocalCaptureDetailsNavController {

    /**
     * No check is made on captureId here, so an empty or unknown id still reaches the lambda
     * unchanged.
     */
    override fun navigateToMap(captureId: String) {
        onNavigateToMap(captureId)
    }

    /**
     * The index is forwarded without a range check, so the lambda receives negative or
     * out-of-range values as given.
     */
    override fun navigateToCaptureImageDetails(captureId: String, index: Int) {
        onNavigateToCaptureImageDetails(captureId, index)
    }

    override fun navigateToHomepage() {
        onNavigateToHomepage()
    }

    override fun navigateBack() {
        onNavigateBack()
    }
}
