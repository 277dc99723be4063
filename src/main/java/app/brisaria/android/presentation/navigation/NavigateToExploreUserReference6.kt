/*
 * Callback object that keeps its controller private. Each call passes the user name, source string
 * and location, unchanged and in the same order, to the explore-user navigation, matching the
 * (String, String, LatLng) -> Unit shape.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.presentation.explore.navigateToExploreUser

class NavigateToExploreUserReference6(
    private val navController: NavController,
) : (String, String, LatLng) -> Unit {
    override fun invoke(
        userName: String,
        source: String,
        location: LatLng,
    ) {
        navController.navigateToExploreUser(
            userName,
            source,
            location,
        )
    }
}
