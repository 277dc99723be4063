/*
 * Extension that opens the profile screen for the given user name from a NavController.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.profile.navigateToProfile

fun NavController.onExploreImagesClick(userName: String) {
    navigateToProfile(userName = userName)
}
