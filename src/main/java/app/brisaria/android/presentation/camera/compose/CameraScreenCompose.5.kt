package app.brisaria.android.presentation.camera.compose

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaDialog
import app.brisaria.android.common.design.theme.colors.onPrimaryFixed
import app.brisaria.android.common.design.theme.colors.primaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation
import com.brisaria.app.R

@Composable
fun ManualCaptureButton(
    captureScreenState: State,
    viewModel: CameraScreenViewModel,
) {
    // The manual capture button is not shown in portrait.
    if (LocalConfiguration.current.orientation == ORIENTATION_PORTRAIT) return
    val haptic = LocalHapticFeedback.current
    Image(
        modifier = Modifier
            .layoutId("manual capture button")
            .zIndex(brisariaDrawingOrder.button8)
            .size(48.dp)
            .clip(brisariaShapes.circleShape)
            .background(
                if (captureScreenState.isFullScreenMap()) {
                    // A stronger tint on the full-screen map than over the camera preview.
                    MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
                } else {
                    MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
                },
            ).clickable(
                onClick =
                    remember(haptic, viewModel) {
                        {
                            // The lambda is remembered with only haptic and viewModel as keys; it
                            // reads no state, so reusing it across recompositions does not make it
                            // stale.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            viewModel.manualCaptureClick()
                        }
                    },
            ).padding(brisariaSpacing.preSmall),
        painter = painterResource(R.drawable.ic_camera_white),
        contentDescription = "Manual capture action",
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun CaptureButton(
    modifier: Modifier = Modifier,
    captureScreenState: State,
    viewModel: CameraScreenViewModel,
) {
    // Plain var rebuilt on every composition; the click lambda is also rebuilt each time (not
    // remembered), so it always reads this composition's value.
    var disabled = false
    val deviceStatus = viewModel.deviceStatus.collectAsStateWithLifecycle()
    // Assumes deviceOrientation always holds an Orientation.DeviceOrientation; any other subtype
    // makes this cast throw.
    val deviceOrientation =
        viewModel.deviceOrientation
            .collectAsStateWithLifecycle()
            .value as Orientation.DeviceOrientation
    val haptic = LocalHapticFeedback.current
    val drawableId =
        when {
            // Checked before device status and orientation, so while capturing the stop icon is
            // shown and the button stays enabled even if the device fails or turns to portrait.
            captureScreenState.isInCapture() -> {
                if (captureScreenState.isFullScreenMap()) {
                    R.drawable.ic_camera_capture_stop_map
                } else {
                    R.drawable.ic_camera_capture_stop
                }
            }

            captureScreenState is State.ViewMap ||
                captureScreenState.isInManualCapture() ||
                captureScreenState is State.ViewCamera -> {
                // Starting is allowed only with device status OK and a non-portrait orientation.
                if (deviceStatus.value !=
                    CaptureDeviceWrapper.DeviceStatus.OK ||
                    deviceOrientation.isAnyPortrait()
                ) {
                    disabled = true
                    R.drawable.ic_camera_capture_disabled
                } else {
                    R.drawable.ic_camera_capture_start
                }
            }

            else -> {
                disabled = true
                R.drawable.ic_camera_capture_disabled
            }
        }
    Image(
        modifier =
            modifier
                .layoutId("capture button")
                .size(64.dp)
                .zIndex(brisariaDrawingOrder.overlay + brisariaDrawingOrder.button8)
                .clip(brisariaShapes.circleShape)
                .clickable(
                    onClick = {
                        if (!disabled) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // The current state is passed so the view model can decide between
                            // starting and stopping.
                            viewModel.captureClick(captureScreenState)
                        }
                    },
                ),
        painter = painterResource(drawableId),
        contentDescription = "Sequence action",
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun ExitDialog(
    onExit: () -> Unit,
    onContinue: () -> Unit,
) {
    // Primary button keeps capturing (onContinue); secondary leaves the app (onExit).
    BrisariaDialog(
        modifier = Modifier.layoutId("uiCenterPoint"),
        title = stringResource(id = R.string.camera_exist_while_in_capture_title),
        description = stringResource(id = R.string.camera_exist_while_in_capture_description),
        primaryButtonText = stringResource(id = R.string.camera_stop_capturing_no),
        secondaryButtonText = stringResource(id = R.string.leave_app),
        onPrimaryButtonClick = onContinue,
        onSecondaryButtonClick = onExit,
    )
}
