package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.account.delete.details.navigateToDeleteAccountDetails

class NavigateToDeleteAccountDetailsReference58(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Takes a plain NavController, so any controller works, not only NavHostController.
        navController.navigateToDeleteAccountDetails()
    }
}
