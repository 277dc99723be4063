/*
 * Extension for the registration click, opening the registration screen on the receiving
 * controller.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.registration.navigateToRegistration

fun NavController.onRegistrationClick() {
    navigateToRegistration()
}
