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
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val viewState by viewModel.requestLocationUIState.collectAsStateWithLifecycle()

    if(viewState.isShown) {
        // Dismissing counts as declining. Both the negative button and dismissal call
        // dontEnable(), which hides the dialog without opening settings.
        BrisariaBaseDialog(
            title = stringResource(R.string.request_location_dialog_title),
            text = stringResource(R.string.request_location_dialog_description),
            positiveButton = stringResource(R.string.request_location_dialog_positive_button),
            negativeButton = stringResource(R.string.request_location_dialog_negative_button),
            onPositivePressed = { viewModel.enable() },
            onNegativePressed = { viewModel.dontEnable() },
            onDismissed = {viewModel.dontEnable() }
        )
    }
}
