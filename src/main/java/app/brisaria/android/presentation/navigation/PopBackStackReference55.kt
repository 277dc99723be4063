package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

class PopBackStackReference55(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // The result of popBackStack is ignored, so callers cannot tell whether anything was
        // popped.
        navController.popBackStack()
    }
}
