package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.homepage.navigateToHomepage

class NavigateToHomepageReference68(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Same body as NavigateToHomepageReference65; a change to one does not reach the other.
        navController.navigateToHomepage()
    }
}
