/*
 * Picks and renders the overlay messages shown over the camera screen, based on state flows
 * collected from CameraScreenViewModel and OrganizationsViewModel. A severe-overheat prompt, while
 * it waits for the user's confirmation, replaces everything else. Otherwise the screen can show a
 * first-time dimming dialog, bottom-centre messages that appear only in landscape, and a rotation
 * hint snackbar. Button handlers and timers call back into the view model to record that a message
 * was acted on or already shown.
 */
package app.brisaria.android.presentation.camera.compose.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.camera.compose.CameraVisibilityAnimation
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.common.orientation.isLandscape
import app.brisaria.android.presentation.organization.OrganizationsViewModel

import com.brisaria.app.R

import kotlinx.coroutines.delay

private const val TAG = "CameraFeedbackMessage"
/**
 * Time the unplug-charger message stays visible before it is recorded as shown: 8,000 ms, which is
 * 8 seconds.
 */
private const val UNPLUG_DEVICE_MESSAGE_TIMEOUT_MILLIS = 8_000L

@Composable
fun ScreenDimmingDialog(onContinue: () -> Unit) {
  // Dismiss requests get a no-op handler, so continuing is the only callback this dialog passes
  // on.
  BrisariaBaseDialog(
      title = stringResource(R.string.camera_screen_dimming_title),
      message = stringResource(R.string.camera_screen_dimming_description),
      positiveButtonText = stringResource(R.string.camera_screen_dimming_start_capture),
      onPositiveButtonClicked = onContinue,
      onDismissRequest = {})
}

@Composable
fun InfoMessages(
    viewModel: CameraScreenViewModel,
    organizationsViewModel: OrganizationsViewModel = viewModel(),
) {
  val config = LocalConfiguration.current
  val screenOrientation = config.orientation
  val screenState = viewModel.screenState.collectAsStateWithLifecycle().value
  val autoSequenceState by viewModel.autoSequenceState.collectAsStateWithLifecycle()
  val overheatMitigationState = viewModel.overheatMitigation.collectAsStateWithLifecycle().value
  val deviceOrientation = viewModel.deviceOrientation.collectAsStateWithLifecycle().value
  val tilted = viewModel.deviceTilted.collectAsStateWithLifecycle().value

  // The early return skips the dimming dialog, the landscape messages and the rotation snackbar
  // while the overheat prompt is up.
  if (overheatMitigationState == CameraScreenViewModel.Companion.OverheatMitigation.WAITING_USER_CONFIRMATION) {
    SeverOverheatMessage(onAction = remember(viewModel) { { viewModel.severeOverheatActioned() } })
    return
  }

  // Dialog for the screen dimming feature the first time the user is in capture screen
  val firstTimeScreenDimmingMessage by viewModel.firstTimeScreenDimmingMessage.collectAsStateWithLifecycle()
  if (firstTimeScreenDimmingMessage) {
    ScreenDimmingDialog(
        onContinue =
            remember(viewModel, screenState) {
              {
                BrisariaLogger.d(TAG, "Screen dimming dialog continue capture")
                // Clearing the flag first means the dialog is gone on the next recomposition,
                // whatever captureClick then does.
                viewModel.firstTimeScreenDimmingMessage.asMutable().value = false
                viewModel.captureClick(screenState)
              }
            })
  }

  CameraVisibilityAnimation(
      visible = screenOrientation.isLandscape(),
      modifier = Modifier.layoutId("uiCenterBottomPoint"))
  {
    val deviceStatus = viewModel.deviceStatus.collectAsStateWithLifecycle().value
    val isDeviceStatusNotOkNorTilt =
        (deviceStatus != CaptureDeviceWrapper.DeviceStatus.OK &&
            deviceStatus != CaptureDeviceWrapper.DeviceStatus.TILT)
    // OK and TILT show nothing in this block; among the other statuses only INCLINATION has a
    // message here.
    if (isDeviceStatusNotOkNorTilt) {
      when (deviceStatus) {
        CaptureDeviceWrapper.DeviceStatus.INCLINATION -> FaceDownMessage()
        else -> {}
      }
    }
    // A paused auto-sequence during capture shows its reason and returns, hiding the charger and
    // organization messages; any paused state without a branch throws.
    if (screenState.isInAnyCapture() && autoSequenceState.isPaused()) {
      when (autoSequenceState) {
        CaptureDeviceWrapper.AutoSequenceState.NO_SPACE -> NoDiskSpaceMessage()
        CaptureDeviceWrapper.AutoSequenceState.GPS -> BadGpsMessage()
        CaptureDeviceWrapper.AutoSequenceState.GEOFENCE -> GeoFencedAreaMessage()
        CaptureDeviceWrapper.AutoSequenceState.NONE -> {}
        else -> throw IllegalStateException("Unknown auto-sequence state")
      }
      return@CameraVisibilityAnimation
    }

    val organizations by organizationsViewModel.organizations.collectAsStateWithLifecycle()
    val activeOrganization by organizationsViewModel.activeOrganization.collectAsStateWithLifecycle()
    val unplugChargerMessageShowed by viewModel.unplugChargerMessageShowed.collectAsStateWithLifecycle()

    // Only shown with more than one organization; falls back to the first one when none is active
    val organization = if (organizations.size > 1) {
      activeOrganization ?: organizations.first()
    } else {
      null
    }
    CameraVisibilityAnimation(
        visible = !screenState.isInCapture()) {
          // The charger message is shown once: after 8 seconds the effect marks it shown, and the
          // flag flip moves this to the organization branch.
          if (!unplugChargerMessageShowed && viewModel.isCurrentlyChargingWithFullBattery) {
            UnplugChargerMessage()
            LaunchedEffect(true) {
              delay(UNPLUG_DEVICE_MESSAGE_TIMEOUT_MILLIS)
              viewModel.setChargingPopupShowed()
            }
          } else {
            // This call runs on every composition of this branch, so the charger message is also
            // suppressed once charging with a full battery has not held here.
            viewModel.setChargingPopupShowed()
            CurrentOrganizationMessage(
                org = organization,
                onActionClick = remember(viewModel) { { viewModel.organizationsListVisibility(true) } })
          }
        }
  }

  // This sits outside the landscape-only block, so the hint can appear whenever the device is
  // tilted or in any portrait orientation.
  val showRotationNotification = tilted || deviceOrientation.isAnyPortrait()
  BrisariaLogger.d(TAG, "Rotation snackbar")
  CameraVisibilityAnimation(
      visible = showRotationNotification,
      modifier = Modifier.layoutId("snackbarPortraitId")) {
        LandscapeHintSnackbar()
      }
}
