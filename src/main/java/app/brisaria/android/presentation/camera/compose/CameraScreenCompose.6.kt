package app.brisaria.android.presentation.camera.compose

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.TabbedMainActivity
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.addPictureInPictureActionListener
import app.brisaria.android.presentation.common.removePictureInPictureActionListener
import app.brisaria.android.presentation.findActivity

@Composable
private fun HandleVolumeButtons(
    captureScreenState: State,
    cameraScreenViewModel: CameraScreenViewModel
) {
    val focusRequester = remember { FocusRequester() }
    // lastVolumeButtonInteraction is used to prevent multiple captures on one volume button click
    val lastVolumeButtonInteraction = remember { mutableStateOf(0L) }
    // A key-up within 500 ms of the last accepted one is ignored. For example, presses at 0, 300
    // and 600 ms give captures at 0 and 600.
    val debounceMillis = 500L
    // Box used to react to volume button captures
    Box(
        modifier = Modifier.Companion
            // Only way to pick up volume button inputs is with `onKeyEvent` on a focusable element
            .onKeyEvent { keyEvent ->
                if (keyEvent.key == Key.VolumeDown || keyEvent.key == Key.VolumeUp) {
                    // KeyUp prevent hardware keys to cause multiple distance takes
                    if ((keyEvent.nativeKeyEvent.action == KeyEvent.ACTION_UP) &&
                        (System.currentTimeMillis() - lastVolumeButtonInteraction.value > debounceMillis)
                    ) {
                        // The timestamp is set before the orientation check, so a press in
                        // portrait still starts a new 500 ms window.
                        lastVolumeButtonInteraction.value = System.currentTimeMillis()
                        // Only capture picture on volume button click if in landscape mode
                        if (cameraScreenViewModel.screenOrientation.isAnyLandscape()) {
                            if (cameraScreenViewModel.manualCaptureEnabled.value || PlaygroundManagerImpl.capabilities.manualCaptureButtonPresenceForced()) {
                                cameraScreenViewModel.manualCaptureClick()
                            } else {
                                cameraScreenViewModel.captureClick(captureScreenState)
                            }
                        }
                    }
                    // Both volume keys are consumed even when nothing is captured (key down,
                    // inside the debounce window, or portrait), so they never change the volume
                    // while this box has focus.
                    true
                } else {
                    false
                }
            }
            /*       -- Handle keyboard focus in the background  --     */
            .focusRequester(focusRequester)
            .focusable(),
    )
    LaunchedEffect(Unit) {
        // Runs once on first composition. Without focus the box receives no key events.
        focusRequester.requestFocus()
    }
}

@Composable
private fun HandleLifecycle(cameraScreenViewModel: CameraScreenViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = findActivity(context)
    // Remembered so that ON_STOP removes the same listener instance that ON_START added. A new
    // lambda on recomposition would not match and would stay registered.
    val startPictureInPictureCallback = remember { { startPictureInPicture(activity, cameraScreenViewModel) } }
    val actionPictureInPictureCallback = remember {
        { intent: Intent ->
            val captureState = cameraScreenViewModel.screenState.value
            // Broadcasts with any other action, or arriving before the camera is initialized, are
            // ignored.
            if (captureState.isInitialized() && intent.action == "CAMERA_PIP_ACTION") {
                cameraScreenViewModel.captureClick(captureState)
                updatePictureInPictureAction(activity, cameraScreenViewModel)
            }
        }
    }
    // Remembered so that the observer removed in onDispose is the one that was added.
    val lifecycleObserver = remember {
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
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
                    setOrientation(cameraScreenViewModel.deviceOrientation.value, activity)
                    cameraScreenViewModel.initCamera()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    // Leaving the screen forces portrait. ON_RESUME restores the device
                    // orientation before the camera is set up again.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                Lifecycle.Event.ON_STOP -> {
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

                else -> Unit
            }
        }
    }
    // When added, the observer is sent the events up to the lifecycle's current state, so a screen
    // composed while resumed still gets ON_START and ON_RESUME. A new lifecycle owner moves the
    // observer to that lifecycle.
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
