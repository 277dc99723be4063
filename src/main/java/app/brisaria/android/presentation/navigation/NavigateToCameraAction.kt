/*
 * Extension that lets a NavController open the camera screen by delegating to navigateToCamera.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.camera.compose.navigateToCamera

fun NavController.navigateToCameraScreen() {
    navigateToCamera()
}
