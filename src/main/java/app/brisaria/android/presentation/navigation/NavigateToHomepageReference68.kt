/*
 * Extension that moves the receiving controller to the homepage.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.homepage.navigateToHomepage

fun NavController.goToHomePage() {
    navigateToHomepage()
}
