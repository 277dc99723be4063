package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Argument-free function object whose every call pops the top back-stack entry of the controller
 * it holds.
 */
class PopBackStackReference62(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
