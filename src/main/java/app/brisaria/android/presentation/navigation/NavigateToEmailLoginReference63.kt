/*
 * Extension that sends the receiving controller to the email login screen.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.login.navigateToEmailLogin

fun NavController.onEmailLoginClick() {
    navigateToEmailLogin()
}
