/*
 * Shows the location-request dialog only while the view model's state has isShown set, and turns
 * its buttons into view model calls.
 */
package app.brisaria.android.presentation.dialog.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog

import com.brisaria.app.R

@Composable
fun RequestLocationDialog(
    viewModel: RequestLocationDialogViewModel
) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below STARTED.
    val viewState by viewModel.requestLocationUIState.collectAsStateWithLifecycle()

    if(viewState.isShown) {
        BrisariaBaseDialog(
            title = stringResource(R.string.request_location_dialog_title),
            message = stringResource(R.string.request_location_dialog_description),
            positiveButtonText = stringResource(R.string.request_location_dialog_positive_button),
            negativeButtonText = stringResource(R.string.request_location_dialog_negative_button),
            onPositiveButtonClicked = { viewModel.enable() },
            onNegativeButtonClicked = { viewModel.dontEnable() },
            onDismissRequest = {viewModel.dontEnable() }
        )
    }
}
