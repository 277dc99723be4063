package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

class PopBackStackReference51(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Returns nothing to the caller; whether anything was popped is not reported.
        navController.popBackStack()
    }
}
