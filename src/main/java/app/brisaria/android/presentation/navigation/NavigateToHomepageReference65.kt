package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.homepage.navigateToHomepage

class NavigateToHomepageReference65(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Same body as NavigateToHomepageReference68; each must be changed on its own.
        navController.navigateToHomepage()
    }
}
