/*
 * Callback that takes a flag saying whether the screen was opened from a deep link. With a deep
 * link and a known user, it opens that user's profile and trims the stack to the start
 * destination. Otherwise it just pops back.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.presentation.profile.navigateToMyProfile

class MyProfileDeepLinkHandler(
    val user: User?,
    val navController: NavHostController,
    val startDestination: String,
) : (Boolean) -> Unit {
    override fun invoke(fromDeepLink: Boolean) {
        if (fromDeepLink && user != null) {
            navController.navigateToMyProfile(
                user.userName,
                MyProfilePopUpTo(startDestination),
            )
        } else {
            navController.popBackStack()
        }
    }
}
