package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Back handler that pops the top entry off the receiving controller's back stack.
 */
fun NavHostController.onBackPress() {
    popBackStack()
}
