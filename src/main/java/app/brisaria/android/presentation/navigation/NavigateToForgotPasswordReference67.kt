package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.authentication.forgotpassword.navigateToForgotPassword

class NavigateToForgotPasswordReference67(
    val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // No NavOptions are passed; the current screen stays on the back stack.
        navController.navigateToForgotPassword()
    }
}
