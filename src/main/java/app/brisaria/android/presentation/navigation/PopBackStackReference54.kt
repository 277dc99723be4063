package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Pops one entry off the receiving controller's stack, ignoring popBackStack's Boolean result.
 */
fun NavHostController.onLocalDetailsImageEditBack() {
    popBackStack()
}
