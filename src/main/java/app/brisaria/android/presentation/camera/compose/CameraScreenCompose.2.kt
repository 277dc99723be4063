package app.brisaria.android.presentation.camera.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.camera.compose.map.MapView
import app.brisaria.android.presentation.camera.compose.viewfinder.ViewFinder
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.dialog.location.RequestLocationDialog
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import app.brisaria.android.presentation.px2dp

@Composable
fun DeviceConfiguredLayout(
    captureScreenState: State,
    viewModel: CameraScreenViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onBackPressed: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    val screenOrientation = configuration.orientation
    BrisariaLogger.d("CameraScreen", "Screen state $captureScreenState")
    // remember has no key, so the ratio is read once for as long as this call stays in
    // composition. Later changes to cameraAspectRatio are not picked up here.
    val aspectRatio = remember { viewModel.cameraAspectRatio.aspect.toFloat() }
    val pipEnabled by viewModel.pictureInPicture.collectAsStateWithLifecycle()
    val deviceOrientation = viewModel.deviceOrientation.value
    if (configuration.orientation.isPortrait()) {
        // This runs during composition, so it fires again on every recomposition while in
        // portrait.
        viewModel.organizationsListVisibility(false)
    }
    // Keyed on the state, the location check re-runs each time the state changes, and only for
    // capture states.
    LaunchedEffect(captureScreenState) {
        if (captureScreenState.isInAnyCapture()) {
            requestLocationDialogViewModel.checkIsLocationEnabled()
        }
    }

    HandleVolumeButtons(captureScreenState, viewModel)
    RequestLocationDialog(requestLocationDialogViewModel)
    val constraintSet =
        cameraScreenConstraints(
            deviceOrientation,
            captureScreenState,
            screenOrientation,
            screenWidth,
            screenHeight,
            aspectRatio,
            pipEnabled,
        )

    ConstraintLayout(
        constraintSet,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        ViewFinder(captureScreenState, viewModel)
        MapView(captureScreenState, viewModel)
        // In picture-in-picture only the viewfinder, map and rec icon are drawn, and all controls
        // are left out.
        if (pipEnabled) {
            RecIcon(captureScreenState)
        } else {
            AdditionalUiElements(
                captureScreenState,
                screenOrientation,
            )
            CaptureButton(
                captureScreenState = captureScreenState,
                viewModel = viewModel,
            )
            ZoomMapOverlay(captureScreenState, viewModel)
            Overlays(captureScreenState, onBackPressed, viewModel)
            // The playground capability forces the button in any orientation. Otherwise it needs
            // manual capture enabled and a landscape device.
            if ((viewModel.manualCaptureEnabled.collectAsStateWithLifecycle().value && deviceOrientation.isAnyLandscape()) || PlaygroundManagerImpl.capabilities.manualCaptureButtonPresenceForced()) {
                ManualCaptureButton(captureScreenState, viewModel)
            }

            val zoomLevelState = viewModel.zoomLevel.collectAsStateWithLifecycle().value
            zoomLevelState?.let { levels ->
                if (levels.availableZoomLevels.count() > 1) {
                    CameraVisibilityAnimation(
                        shouldBeVisible = captureScreenState.isFullScreenViewFinder() && deviceOrientation.isAnyLandscape() && !captureScreenState.isInCapture(),
                        modifier = Modifier.layoutId("zoomLevelId"),
                    ) {
                        zoomLevelContent(captureScreenState, levels, viewModel)
                    }
                }
            }
            CameraVisibilityAnimation(
                shouldBeVisible = captureScreenState.isInCapture(),
                modifier = Modifier.layoutId("distanceCounterId"),
            ) {
                // This passes the configuration orientation, not viewModel.deviceOrientation.
                distanceCounterContent(viewModel, captureScreenState, screenOrientation)
            }
        }
    }
}

@Composable
private fun distanceCounterContent(
    viewModel: CameraScreenViewModel,
    captureScreenState: State,
    deviceOrientation: Int,
) {
    BoxWithConstraints {
        val boxFraction = if (captureScreenState.isLandscapeFullViewFinder(deviceOrientation)) {
            .5f
        } else {
            .85f
        }
        // boxFraction serves only as a flag: the counter is drawn only outside landscape
        // full-viewfinder. Its width is 85% of the shorter box edge and its height half the box
        // height, both converted from px to dp. For a 1080×2000 px box, that is 85% of 1080 px by
        // 50% of 2000 px, each in dp.
        if (boxFraction != .5f) {
            val boxWidth = this.constraints.maxWidth
            val shortEdge = minOf(this.constraints.maxHeight, boxWidth)

            DistanceCounter(
                modifier = Modifier.size(
                    DpSize(
                        width = shortEdge
                            .toFloat()
                            .px2dp() * .85f,
                        height = this.constraints.maxHeight
                            .toFloat()
                            .px2dp() * .5f,
                    ),
                ),
                viewModel,
            )
        }
    }
}

@Composable
private fun zoomLevelContent(captureScreenState: State, levels: CameraScreenViewModel.ZoomLevelState, viewModel: CameraScreenViewModel) {
    val currentZoomLevel = levels.currentZoomLevel
    val zoomText =
        if (captureScreenState.isLandscapeFullViewFinder(LocalConfiguration.current.orientation)) {
            currentZoomLevel.displayZoomLevel.toString()
        } else {
            "${currentZoomLevel.displayZoomLevel}x"
        }
    ZoomLevelComposable(
        onZoomLevelClicked = {
            viewModel.switchToNextZoomLevel()
        },
        zoomLevel = zoomText,
    )
}
