package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

class PopBackStackReference53(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // popBackStack's Boolean result is dropped; a failed pop is silent here.
        navController.popBackStack()
    }
}
