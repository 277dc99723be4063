/*
 * Provides an action that hides the settings screen by passing false to the view model.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel

internal class HideSettingsScreen(private val cameraScreenViewModel: CameraScreenViewModel) :
    () -> Unit by { cameraScreenViewModel.settingsScreenVisibility(false) }
