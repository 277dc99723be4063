package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

class PopBackStackReference50(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // popBackStack's Boolean result is discarded, so an empty back stack goes unnoticed.
        navController.popBackStack()
    }
}
