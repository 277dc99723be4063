package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Back handler for the map view; it pops the receiving controller's top entry.
 */
fun NavHostController.onLocalDetailsMapBack() {
    popBackStack()
}
