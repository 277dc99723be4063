/*
 * Adapts explore-user navigation to a lambda taking a user name, a user id and a highlighted
 * capture, of which only the capture's location is used.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.presentation.explore.navigateToExploreUser

internal class NavigateToExploreUserAction(
  private val navController: NavHostController,
) : (String, String, Capture) -> Unit {
  override fun invoke(userName: String, userId: String, highlightedCapture: Capture) {
    navController.navigateToExploreUser(
      userId = userId,
      userName = userName,
      location =
        highlightedCapture.location ?: LatLng(
          latitude = 0f,
          longitude = 0f,
        ),
    )
  }
}
