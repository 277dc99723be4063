package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Argument-free callback object that pops the held controller's back stack once, ignoring whether
 * anything was popped.
 */
class PopBackStackReference59(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
