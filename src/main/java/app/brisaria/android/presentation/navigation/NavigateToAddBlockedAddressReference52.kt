package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.blockedaddress.navigateToAddBlockedAddress

class NavigateToAddBlockedAddressReference52(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // No arguments or NavOptions; the target's own defaults decide the back stack.
        navController.navigateToAddBlockedAddress()
    }
}
