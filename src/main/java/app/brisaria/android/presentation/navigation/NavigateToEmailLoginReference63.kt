package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.login.navigateToEmailLogin

class NavigateToEmailLoginReference63(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Plain () -> Unit, so it fits any no-argument click callback.
        navController.navigateToEmailLogin()
    }
}
