/*
 * Argument-free callback object that opens the registration screen on its held controller when
 * invoked, usable wherever a () -> Unit is expected.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.registration.navigateToRegistration

class NavigateToRegistrationReference66(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateToRegistration()
    }
}
