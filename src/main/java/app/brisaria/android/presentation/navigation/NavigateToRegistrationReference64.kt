package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.registration.navigateToRegistration

class NavigateToRegistrationReference64(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Same body as NavigateToRegistrationReference66; a change to one does not reach the
        // other.
        navController.navigateToRegistration()
    }
}
