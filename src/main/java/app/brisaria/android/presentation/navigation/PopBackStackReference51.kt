package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Pops the receiving controller's back stack once, discarding whether anything was popped.
 */
fun NavHostController.onLocalDetailsBack() {
    popBackStack()
}
