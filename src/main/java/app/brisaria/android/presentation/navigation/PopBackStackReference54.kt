package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

class PopBackStackReference54(
    val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Pops exactly one entry per call; repeated invokes keep popping.
        navController.popBackStack()
    }
}
