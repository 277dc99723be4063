package app.brisaria.android.presentation.camera.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.hideSystemUI
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel

private const val TAG = "CameraScreen"
private const val VOLUME_BUTTON_INTERACTION_TIME_LOCK_IN_MILLIS = 500L

const val PIP_CAPTURE_STARTED_CODE = 0
const val PIP_CAPTURE_STOPPED_CODE = 1
const val captureButtonSize = 64
const val miniPreviewWidth = 124

@Composable
fun CameraScreen(
    viewModel: CameraScreenViewModel = viewModel(),
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onBackPressed: () -> Unit
) {
    HandleLifecycle(cameraScreenViewModel = viewModel)
    HandleOrientation(cameraScreenViewModel = viewModel)
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // do not recompose.
    val screenState by viewModel.screenState.collectAsStateWithLifecycle()
    val activity = findActivity(LocalContext.current)
    val organizationSelectionVisible by viewModel.organizationSelectionVisible.collectAsStateWithLifecycle()
    // Reruns whenever organizationSelectionVisible flips and on first composition, so each toggle
    // is tracked as a separate screen view (ORGANIZATION when true, CAMERA otherwise) and system
    // UI is hidden again.
    LaunchedEffect(
        key1 = organizationSelectionVisible,
        block = {
            AnalyticsManager.analytics.trackScreenView(
                activity,
                when (organizationSelectionVisible) {
                    true -> ScreenName.ORGANIZATION
                    else -> ScreenName.CAMERA
                },
            )
            activity.hideSystemUI(true)
        },
    )
    // Both the empty state and the no-device state show only the black placeholder; every other
    // state gets the full device layout.
    when (screenState) {
        is State.Empty, is State.NoDeviceAvailableState -> EmptyView()
        else -> DeviceConfiguredLayout(
            screenState = screenState,
            cameraScreenViewModel = viewModel,
            requestLocationDialogViewModel = requestLocationDialogViewModel,
            onBackPressed = onBackPressed,
        )
    }
}

@Composable
fun EmptyView() {
    // A full-size black spacer keeps the screen black rather than blank while no camera is
    // available.
    Spacer(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}
