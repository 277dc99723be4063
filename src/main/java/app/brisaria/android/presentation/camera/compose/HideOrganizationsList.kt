/*
 * Provides an action that hides the organizations list by passing false to the view model.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel

internal class HideOrganizationsList(private val viewModel: CameraScreenViewModel) :
    () -> Unit by { viewModel.organizationsListVisibility(false) }
