package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Callback object matching () -> Unit; each call pops one entry from its held controller's back
 * stack.
 */
class PopBackStackReference61(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
