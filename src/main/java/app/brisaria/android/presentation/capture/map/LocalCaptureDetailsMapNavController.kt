/*
 * Declares the navigation the capture map screen asks for: going back, or opening one capture's
 * image at an index.
 */
package app.brisaria.android.presentation.capture.map

interface LocalCaptureDetailsMapNavController {

    fun navigateBack()

    fun navigateToCaptureImageDetails(captureId: String, index: Int)
}
