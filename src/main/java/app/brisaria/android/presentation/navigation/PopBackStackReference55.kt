package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

/**
 * Back handler that removes the current entry from the receiving controller's back stack.
 */
fun NavHostController.onLocalUploadBack() {
    popBackStack()
}
