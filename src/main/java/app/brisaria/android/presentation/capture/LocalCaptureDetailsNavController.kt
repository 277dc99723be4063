/*
 * Navigation requests the local capture details screen can make, mostly keyed by capture id.
 */
package app.brisaria.android.presentation.capture

interface LocalCaptureDetailsNavController {
    fun navigateToHomepage()
    fun navigateBack()
    fun navigateToCaptureImageDetails(captureId: String, index: Int)
    fun navigateToMap(captureId: String)
}
