/*
 * Adapts capture navigation to a two-argument lambda taking a user name and a capture.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

import app.brisaria.android.domain.model.capture.Capture

private class NavigateToCaptureAction(
  private val navController: NavHostController,
) : (String, Capture) -> Unit {
  override fun invoke(userName: String, capture: Capture) {
    // Passes both arguments along with the held controller.
    navigateToCapture(
      userName,
      capture,
      navController,
    )
  }
}
