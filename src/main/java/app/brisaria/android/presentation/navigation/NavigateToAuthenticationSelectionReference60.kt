/*
 * Argument-free function object that opens the authentication selection screen on the controller
 * it holds, so it can be passed wherever a () -> Unit callback is expected.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.entry.navigateToAuthenticationSelection

class NavigateToAuthenticationSelectionReference60(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateToAuthenticationSelection()
    }
}
