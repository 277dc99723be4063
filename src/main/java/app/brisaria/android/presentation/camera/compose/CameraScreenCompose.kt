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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.constraintlayout.compose.ConstraintLayout
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.camera.compose.map.MapView
import app.brisaria.android.presentation.camera.compose.viewfinder.ViewFinder
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.dialog.location.RequestLocationDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.camera.compose.feedback.InfoMessages
import app.brisaria.android.presentation.common.orientation.isLandscape
import com.brisaria.app.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import app.brisaria.android.common.design.theme.colors.onPrimaryFixed
import app.brisaria.android.common.design.theme.colors.primaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import app.brisaria.android.common.design.components.BrisariaDialog
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.common.orientation.Orientation
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.foundation.focusable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.brisaria.android.presentation.TabbedMainActivity
import app.brisaria.android.presentation.common.addPictureInPictureActionListener
import app.brisaria.android.presentation.common.removePictureInPictureActionListener
import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import app.brisaria.android.presentation.common.buildRemoteActionsForPip

private const val TAG = "CameraScreen"
/**
 * Debounce window for volume key-ups, compared with wall-clock time in HandleVolumeButtons.
 */
private const val VOLUME_BUTTON_INTERACTION_TIME_LOCK_IN_MILLIS = 500L

const val PIP_CAPTURE_STARTED_CODE = 0
const val PIP_CAPTURE_STOPPED_CODE = 1
/**
 * In dp, the same value CaptureButton applies through its 64.dp size.
 */
const val captureButtonSize = 64
const val miniPreviewWidth = 124

@Composable
fun CameraScreen(
    viewModel: CameraScreenViewModel = viewModel(),
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onBackPressed: () -> Unit
) {
    // These run before the state check, so lifecycle handling and orientation locking are active
    // even while the empty placeholder is shown.
    HandleLifecycle(cameraScreenViewModel = viewModel)
    HandleOrientation(cameraScreenViewModel = viewModel)
    val screenState by viewModel.screenState.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findActivity()
    val organizationSelectionVisible by viewModel.organizationSelectionVisible.collectAsStateWithLifecycle()
    // Keyed on the visibility flag, so a screen view is tracked again on every change:
    // ORGANIZATION when the flag is true, CAMERA when it is false. System UI is hidden again each
    // time.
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
    // Only State.Empty and State.NoDeviceAvailableState give the black placeholder; every other
    // state gets the full layout.
    when (screenState) {
        is State.Empty, is State.NoDeviceAvailableState -> EmptyView()
        else -> DeviceConfiguredLayout(
            captureScreenState = screenState,
            viewModel = viewModel,
            requestLocationDialogViewModel = requestLocationDialogViewModel,
            onBackPressed = onBackPressed,
        )
    }
}

@Composable
fun EmptyView() {
    // A black filler that covers the whole screen while no camera device is configured.
    Spacer(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}

@Composable
fun DeviceConfiguredLayout(
    captureScreenState: State,
    viewModel: CameraScreenViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onBackPressed: () -> Unit,
) {
    // These configuration values are read on each composition, so a rotation or size change
    // recomposes with fresh inputs for the constraint set.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    val screenOrientation = configuration.orientation
    BrisariaLogger.d("CameraScreen", "Screen state $captureScreenState")
    // Remembered once for as long as this layout stays in composition; a later change to
    // cameraAspectRatio is only picked up after the layout leaves and re-enters composition.
    val aspectRatio = remember { viewModel.cameraAspectRatio.aspect.toFloat() }
    val pipEnabled by viewModel.pictureInPicture.collectAsStateWithLifecycle()
    // Read as a plain snapshot rather than collected, so the layout uses whatever value is current
    // when it composes.
    val deviceOrientation = viewModel.deviceOrientation.value
    // Called during composition, so the organizations list is forced closed on every recomposition
    // that happens in portrait.
    if (configuration.orientation.isPortrait()) {
        viewModel.organizationsListVisibility(false)
    }
    // Keyed on the screen state, so the location check runs each time the state changes and only
    // acts when the new state is any capture state.
    LaunchedEffect(captureScreenState) {
        if (captureScreenState.isInAnyCapture()) {
            requestLocationDialogViewModel.checkIsLocationEnabled()
        }
    }

    HandleVolumeButtons(captureScreenState, viewModel)
    RequestLocationDialog(requestLocationDialogViewModel)
    // Recomputed on each composition; the children below are positioned by matching their layoutId
    // values against this set.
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
        // In picture-in-picture only the viewfinder, the map and the recording icon are drawn; all
        // buttons, overlays and counters are left out of the small window.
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
            // Manual capture appears when the view model enables it and the device is in
            // landscape, or whenever the playground capability forces it, regardless of
            // orientation.
            if ((viewModel.manualCaptureEnabled.collectAsStateWithLifecycle().value && deviceOrientation.isAnyLandscape()) || PlaygroundManagerImpl.capabilities.manualCaptureButtonPresenceForced()) {
                ManualCaptureButton(captureScreenState, viewModel)
            }

            val zoomLevelState = viewModel.zoomLevel.collectAsStateWithLifecycle().value
            // The zoom selector is composed only with more than one zoom level. For example, a
            // single level hides it; two levels show it while the viewfinder is full screen, the
            // device is landscape and no capture is running.
            zoomLevelState?.let { levels ->
                if (levels.availableZoomLevels.count() > 1) {
                    CameraVisibilityAnimation(
                        visible = captureScreenState.isFullScreenViewFinder() && deviceOrientation.isAnyLandscape() && !captureScreenState.isInCapture(),
                        modifier = Modifier.layoutId("zoomLevelId"),
                    ) {
                        ZoomLevelVisibilityContent(captureScreenState, levels, viewModel).invoke(this)
                    }
                }
            }
            // The distance counter animates in while a capture is running and out when it stops.
            CameraVisibilityAnimation(
                visible = captureScreenState.isInCapture(),
                modifier = Modifier.layoutId("distanceCounterId"),
            ) {
                CameraVisibilityAnimationContent(viewModel, captureScreenState, screenOrientation).invoke(this)
            }
        }
    }
}

private const val CAMERA_STATIC_LEVEL = "camera static level"

private const val MAP_CLICKABLE_OVERLAY = "map clickable overlay"

/**
 * Draws the recording badge at the "uiCenterTopPoint" anchor only while capturing; in any other
 * state it emits nothing.
 */
@Composable
fun RecIcon(captureScreenState: State) {
	when {
		captureScreenState.isInCapture() -> {
			Image(
				painter = painterResource(id = R.drawable.ic_rec_icon),
				contentDescription = "Record icon",
				modifier = Modifier
					.layoutId("uiCenterTopPoint")
					.width(34.dp)
					.height(19.dp),
				contentScale = ContentScale.Fit
			)
		}
	}
}

/**
 * Shows the static level grid over the viewfinder, animated in only when the viewfinder is full
 * screen and the screen is landscape.
 */
@Composable
fun AdditionalUiElements(
	captureScreenState: State,
	screenOrientation: Int
) {
	val cameraStaticLevelModifier = Modifier
		.layoutId(CAMERA_STATIC_LEVEL)

	CameraVisibilityAnimation(
		visible = captureScreenState.isFullScreenViewFinder() && screenOrientation.isLandscape(),
		modifier = cameraStaticLevelModifier
	) {
		// Inside the animated content the state is checked again, so the image is removed as soon
		// as the viewfinder stops being full screen, even while the exit animation is still
		// running.
		if (captureScreenState.isFullScreenViewFinder()) {
			val rotateModifier = when {
				// Rotates the grid a quarter turn when the screen is portrait; otherwise the grid
				// is drawn unrotated.
				screenOrientation.isPortrait() -> Modifier.rotate(90f)
				else -> Modifier
			}
			Image(
				painter = painterResource(id = R.drawable.ic_camera_preview_grid),
				contentDescription = stringResource(
					id = R.string.camera_content_description_viewfinder_static_level
				),
				contentScale = ContentScale.Fit,
				modifier = rotateModifier
			)
		}
	}
}

/**
 * Holds the exit-dialog flag and decides which overlays are drawn on top of the camera layout.
 */
@Composable
fun Overlays(
	captureScreenState: State,
	onBackPressed: () -> Unit,
	viewModel: CameraScreenViewModel
) {
	// This flag is owned here and shared with ScreenControlComposition. The close button sets it
	// to true during a capture, and the dialog's continue action sets it back to false.
	val showExitDialog = remember { mutableStateOf(false) }
	// The back action is remembered per view model and back callback. It calls
	// checkSequenceStopped before navigating away, and both the close button and the dialog's exit
	// action use it.
	ScreenControlComposition(
		viewModel,
		captureScreenState,
		showExitDialog,
		remember(
			key1 = viewModel,
			key2 = onBackPressed
		) {
			{
				viewModel.checkSequenceStopped()
				onBackPressed()
			}
		}
	)
	// While the exit dialog is shown, the remaining overlays are not drawn
	if (showExitDialog.value) {
		// The early return skips the info messages, the organizations sheet and the settings sheet
		// until the dialog is dismissed.
		return
	}

	InfoMessages(viewModel = viewModel)
	val userState = viewModel.userState.collectAsStateWithLifecycle()
	// Only a logged-in user gets the organizations sheet; any other user state shows nothing here.
	when (userState.value) {
		is UserState.LoggedIn -> {
			OrganizationsBottomView(viewModel = viewModel)
		}

		else -> {
		}
	}
	SettingsBottomView(cameraScreenViewModel = viewModel)
}

/**
 * Places a transparent clickable box over the map area, above other content at drawing order
 * card8, and forwards taps to the view model.
 */
@Composable
fun ZoomMapOverlay(captureScreenState: State, viewModel: CameraScreenViewModel) {
	val zoomMapOverlayModifier = Modifier
		.layoutId(MAP_CLICKABLE_OVERLAY)
		.zIndex(brisariaDrawingOrder.card8)
	Box(
		modifier = zoomMapOverlayModifier.clickable(
			onClick = remember(key1 = viewModel, key2 = captureScreenState) {
				{
					// The lambda is remembered with the screen state as a key, so each click
					// passes the state from the latest composition rather than a stale one.
					viewModel.mapStateOverlayClick(captureScreenState)
				}
			}
		)
	)
}

// Draws the close and settings buttons and, when requested, the exit dialog.
@Composable
fun ScreenControlComposition(
  viewModel: CameraScreenViewModel,
  captureScreenState: State,
  exitState: MutableState<Boolean>,
  onBackPressed: () -> Unit,
) {
  // Close button. Over a full-screen map its background is onPrimaryFixed at 55% alpha; otherwise
  // it is primaryFixed at 25% alpha.
  Image(
    painter = painterResource(R.drawable.ic_cross_no_background),
    contentDescription = stringResource(R.string.camera_content_description_close_camera),
    contentScale = ContentScale.Fit,
    modifier =
      Modifier.layoutId("close camera button")
        .zIndex(brisariaDrawingOrder.dialog + brisariaDrawingOrder.card8)
        .size(40.dp)
        .clip(brisariaShapes.circleShape)
        .background(
          if (captureScreenState.isFullScreenMap()) {
            MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
          } else {
            MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
          }
        )
        .clickable {
          // During a capture, the first tap only asks for confirmation by raising the exit flag;
          // outside a capture it leaves at once.
          if (captureScreenState.isInCapture()) {
            exitState.value = true
          } else {
            onBackPressed()
          }
        },
  )

  // Settings are hidden for the whole length of a capture, so settings cannot be opened
  // mid-sequence.
  if (!captureScreenState.isInCapture()) {
    Image(
      painter = painterResource(R.drawable.ic_settings_no_background),
      contentDescription = stringResource(R.string.settings),
      contentScale = ContentScale.Fit,
      modifier =
        Modifier.layoutId("settings in camera button")
          .zIndex(brisariaDrawingOrder.dialog + brisariaDrawingOrder.card8)
          .clip(brisariaShapes.circleShape)
          .size(40.dp)
          .background(
            if (captureScreenState.isFullScreenMap()) {
              MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
            } else {
              MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
            }
          )
          .clickable {
            viewModel.settingsScreenVisibility(visible = true)
          },
    )
  }

  if (exitState.value) {
    // Exit runs the same back action as the close button; continue clears the flag, which hides
    // the dialog and lets Overlays draw its remaining content again.
    ExitDialog(onExit = { onBackPressed() }, onContinue = { exitState.value = false })
  }
}

@Composable
fun ManualCaptureButton(
    captureScreenState: State,
    viewModel: CameraScreenViewModel,
) {
    // The manual capture button is not shown in portrait.
    if (LocalConfiguration.current.orientation == ORIENTATION_PORTRAIT) return
    // Captured by the remembered click lambda, which is rebuilt only if the haptic instance or the
    // view model changes.
    val haptic = LocalHapticFeedback.current
    Image(
        modifier = Modifier
            .layoutId("manual capture button")
            .zIndex(brisariaDrawingOrder.button8)
            .size(48.dp)
            .clip(brisariaShapes.circleShape)
            .background(
                if (captureScreenState.isFullScreenMap()) {
                    MaterialTheme.colorScheme.onPrimaryFixed.copy(alpha = 0.55f)
                } else {
                    MaterialTheme.colorScheme.primaryFixed.copy(alpha = 0.25f)
                },
            ).clickable(
                onClick =
                    remember(haptic, viewModel) {
                        {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // The haptic pulse fires first, then the manual capture request goes
                            // to the view model.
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
    // A plain local variable that the drawable selection below sets to true. The click lambda
    // reads the value from its own composition, and a recomposition builds a new lambda.
    var disabled = false
    val deviceStatus = viewModel.deviceStatus.collectAsStateWithLifecycle()
    // The cast assumes the orientation flow emits Orientation.DeviceOrientation values.
    val deviceOrientation =
        viewModel.deviceOrientation
            .collectAsStateWithLifecycle()
            .value as Orientation.DeviceOrientation
    val haptic = LocalHapticFeedback.current
    val drawableId =
        when {
            // While capturing, the button always shows a stop icon and stays enabled, so a running
            // capture can be stopped from any orientation; the map variant is used over a
            // full-screen map.
            captureScreenState.isInCapture() -> {
                if (captureScreenState.isFullScreenMap()) {
                    R.drawable.ic_camera_capture_stop_map
                } else {
                    R.drawable.ic_camera_capture_stop
                }
            }

            // In map, camera or manual-capture view states, start is enabled only when the device
            // status is OK and the device is not in any portrait orientation. For example,
            // ViewCamera with status OK in LANDSCAPE gives the start icon, and the same state in
            // PORTRAIT gives the disabled icon.
            captureScreenState is State.ViewMap ||
                captureScreenState.isInManualCapture() ||
                captureScreenState is State.ViewCamera -> {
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
                // Every other state shows the disabled icon and ignores taps.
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
                            // Receives the state from this composition, which the view model uses
                            // to decide whether the tap starts or stops.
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
    // The positive button continues the capture and the negative button leaves; the dialog is
    // anchored at the "uiCenterPoint" id.
    BrisariaDialog(
        backgroundModifier = Modifier.layoutId("uiCenterPoint"),
        title = stringResource(id = R.string.camera_exist_while_in_capture_title),
        description = stringResource(id = R.string.camera_exist_while_in_capture_description),
        positiveActionText = stringResource(id = R.string.camera_stop_capturing_no),
        negateActionText = stringResource(id = R.string.leave_app),
        onPositiveActionClicked = onContinue,
        onNegateActionClicked = onExit,
    )
}

@Composable
private fun HandleVolumeButtons(
    captureScreenState: State,
    cameraScreenViewModel: CameraScreenViewModel
) {
    // Remembered so the same requester is attached to the Box and later used by the focus request.
    val focusRequester = remember { FocusRequester() }
    // lastVolumeButtonInteraction is used to prevent multiple captures on one volume button click
    val lastVolumeButtonInteraction = remember { mutableStateOf(0L) }
    // A key-up within 500 ms of the last accepted one is ignored. For example, presses at 0, 300
    // and 600 ms give captures at 0 and 600.
    // Box used to react to volume button captures
    Box(
        modifier = Modifier.Companion
            // Only way to pick up volume button inputs is with `onKeyEvent` on a focusable element
            .onKeyEvent { keyEvent ->
                if (keyEvent.key == Key.VolumeDown || keyEvent.key == Key.VolumeUp) {
                    // KeyUp prevent hardware keys to cause multiple distance takes
                    if ((keyEvent.nativeKeyEvent.action == KeyEvent.ACTION_UP) &&
                        (System.currentTimeMillis() - lastVolumeButtonInteraction.value > VOLUME_BUTTON_INTERACTION_TIME_LOCK_IN_MILLIS)
                    ) {
                        // The timestamp is updated on every accepted key-up, even in portrait
                        // where no capture follows, so a portrait press still starts a new 500 ms
                        // lock.
                        lastVolumeButtonInteraction.value = System.currentTimeMillis()
                        // Only capture picture on volume button click if in landscape mode
                        if (cameraScreenViewModel.screenOrientation.isAnyLandscape()) {
                            // Manual capture takes priority when it is enabled or forced;
                            // otherwise the key behaves like the main capture button.
                            if (cameraScreenViewModel.manualCaptureEnabled.value || PlaygroundManagerImpl.capabilities.manualCaptureButtonPresenceForced()) {
                                cameraScreenViewModel.manualCaptureClick()
                            } else {
                                cameraScreenViewModel.captureClick(captureScreenState)
                            }
                        }
                    }
                    // Returning true consumes both key-down and key-up volume events, so they are
                    // not handled further while this Box has focus; other keys return false and
                    // pass on.
                    true
                } else {
                    false
                }
            }
            /*       -- Handle keyboard focus in the background  --     */
            .focusRequester(focusRequester)
            .focusable(),
    )
    // Focus is requested once when the handler enters composition; without focus the Box receives
    // no key events.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@Composable
private fun HandleLifecycle(cameraScreenViewModel: CameraScreenViewModel) {
    // The observer below is attached to the lifecycle of the current owner, and the effect
    // re-attaches if that lifecycle changes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = context.findActivity()
    // Remembered so the exact same lambda instances are added at ON_START and removed later; a
    // fresh lambda would not match the registered listener and could not be removed.
    val startPictureInPictureCallback = remember { { activity.startPictureInPicture(cameraScreenViewModel) } }
    val actionPictureInPictureCallback = remember {
        { intent: Intent ->
            val captureState = cameraScreenViewModel.screenState.value
            // Acts only on an initialized state with the action string also passed to
            // buildRemoteActionsForPip. It toggles capture through captureClick, then rebuilds the
            // window's button to match the new state.
            if (captureState.isInitialized() && intent.action == "CAMERA_PIP_ACTION") {
                cameraScreenViewModel.captureClick(captureState)
                activity.updatePictureInPictureAction(cameraScreenViewModel)
            }
        }
    }
    // Undoes what ON_START sets up, at ON_STOP and when the screen leaves.
    val undoStart = remember {
        {
            // Lets the display sleep again once the screen is no longer started.
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
            (activity as? TabbedMainActivity)?.let { mainActivity ->
                mainActivity.removeOnUserLeaveHintListener(
                    startPictureInPictureCallback,
                )
                removePictureInPictureActionListener(
                    actionPictureInPictureCallback,
                )
            }
        }
    }
    // Remembered so the same observer instance is both added and removed by the effect below.
    val lifecycleObserver = remember {
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // Keeps the display awake while the camera screen is started; undoStart clears
                    // this flag.
                    activity.window.addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    )
                    (activity as? TabbedMainActivity)?.let { mainActivity ->
                        mainActivity.addOnUserLeaveHintListener(
                            startPictureInPictureCallback,
                        )
                        addPictureInPictureActionListener(
                            actionPictureInPictureCallback,
                        )
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    // On resume the orientation lock is reapplied from the view model before the
                    // camera is initialized.
                    setOrientation(cameraScreenViewModel.deviceOrientation.value, activity)
                    cameraScreenViewModel.initCamera()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    // Forced to portrait while paused; ON_RESUME restores the lock from the device
                    // orientation.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                Lifecycle.Event.ON_STOP -> undoStart()

                else -> Unit
            }
        }
    }
    // When the observer is added, the lifecycle replays the events up to its current state, so an
    // observer added while resumed receives ON_START and ON_RESUME at once.
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            // The screen may leave while started, when no ON_STOP reaches the removed observer.
            undoStart()
        }
    }
}

@Composable
private fun HandleOrientation(cameraScreenViewModel: CameraScreenViewModel) {

    // Collected here, unlike in DeviceConfiguredLayout, so every new orientation value recomposes
    // this function.
    val deviceOrientation =
        cameraScreenViewModel.deviceOrientation.collectAsStateWithLifecycle().value

    val context = LocalContext.current
    val activity = context.findActivity()

    // Keyed on the orientation, so the activity is re-locked each time the device orientation
    // changes.
    LaunchedEffect(deviceOrientation) { setOrientation(deviceOrientation, activity) }
}

// Locks the activity to the given device orientation; an unknown orientation falls back to portrait.
private fun setOrientation(deviceOrientation: Orientation.DeviceOrientation, activity: Activity) {
    activity.requestedOrientation =
        when (deviceOrientation) {
            Orientation.DeviceOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Orientation.DeviceOrientation.LANDSCAPE_REVERSE ->
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            Orientation.DeviceOrientation.UNKNOWN,
            Orientation.DeviceOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Orientation.DeviceOrientation.PORTRAIT_REVERSE ->
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
}

/**
 * On API levels below 26 the whole body is skipped and no picture-in-picture window is requested.
 */
private fun Activity.startPictureInPicture(cameraScreenViewModel: CameraScreenViewModel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // 1. Listen for picture-in-picture mode changes
        if (this is ComponentActivity) {
            // Forwards every picture-in-picture enter and exit to the view model, so screen state
            // follows the window mode. The listener removes itself once picture-in-picture ends.
            val componentActivity = this
            this.addOnPictureInPictureModeChangedListener(object : Consumer<PictureInPictureModeChangedInfo> {
                override fun accept(value: PictureInPictureModeChangedInfo) {
                    cameraScreenViewModel.updatePipState(value.isInPictureInPictureMode)
                    if (!value.isInPictureInPictureMode) {
                        componentActivity.removeOnPictureInPictureModeChangedListener(this)
                    }
                }
            })
        }

        val builder = PictureInPictureParams.Builder()

        // 2. Check current recording status
        val isRecording = cameraScreenViewModel.screenState.value.isInCapture()
        val dimension = cameraScreenViewModel.cameraAspectRatio

        // 3. Build Button(s)
        builder.setActions(
            buildRemoteActionsForPip(
                if (isRecording) R.drawable.ic_pip_capture_stop else R.drawable.ic_camera_capture_start,
                if (isRecording) 0 else 1,
                "CAMERA_PIP_ACTION",
            )
        )

        // The window shape follows the camera's aspect dimensions. For example, 16 by 9 gives a
        // 16/9 window. The platform rejects ratios outside its allowed picture-in-picture range.
        val ratio = Rational(dimension.width, dimension.height)
        builder.setAspectRatio(ratio)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, seamless resizing is turned off for this window.
            builder.setSeamlessResizeEnabled(false)
        }

        val params = builder.build()
        // Enters picture-in-picture with the built actions and ratio. The listener above then
        // reports the mode change to the view model.
        this.enterPictureInPictureMode(params)
    }
}

/**
 * Refreshes only the picture-in-picture action button, using the screen state read right after the
 * action's captureClick.
 */
private fun Activity.updatePictureInPictureAction(cameraScreenViewModel: CameraScreenViewModel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val isRecording = cameraScreenViewModel.screenState.value.isInCapture()
        val builder = PictureInPictureParams.Builder()
        builder.setActions(
            buildRemoteActionsForPip(
                if (isRecording) R.drawable.ic_pip_capture_stop else R.drawable.ic_camera_capture_start,
                if (isRecording) 0 else 1,
                "CAMERA_PIP_ACTION",
            )
        )
        // Applies the new action to the existing picture-in-picture window without entering
        // picture-in-picture again; no aspect ratio is set in this builder.
        this.setPictureInPictureParams(builder.build())
    }
}
