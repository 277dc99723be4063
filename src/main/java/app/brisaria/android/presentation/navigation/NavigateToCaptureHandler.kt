/*
 * Two-argument callback that forwards each user name and capture, together with the held
 * controller, to navigateToCapture, so callers need only a (String, Capture) -> Unit.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController
import app.brisaria.android.domain.model.capture.Capture

class NavigateToCaptureHandler(
    val navController: NavHostController,
) : (String, Capture) -> Unit {
    override fun invoke(userName: String, capture: Capture) {
        navigateToCapture(userName, capture, navController)
    }
}
