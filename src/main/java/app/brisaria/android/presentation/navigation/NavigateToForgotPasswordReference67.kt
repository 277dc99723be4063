/*
 * Extension for the forgot-password click, moving the receiving controller to the forgot-password
 * screen.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.forgotpassword.navigateToForgotPassword

fun NavController.onForgotPasswordClick() {
    navigateToForgotPassword()
}
