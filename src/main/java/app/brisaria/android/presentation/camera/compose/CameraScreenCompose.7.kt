package app.brisaria.android.presentation.camera.compose

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.common.orientation.Orientation
import app.brisaria.android.presentation.common.buildRemoteActionsForPip
import app.brisaria.android.presentation.findActivity
import com.brisaria.app.R

@Composable
private fun HandleOrientation(cameraScreenViewModel: CameraScreenViewModel) {

    val deviceOrientation =
        cameraScreenViewModel.deviceOrientation.collectAsStateWithLifecycle().value

    val context = LocalContext.current
    val activity = context.findActivity()

    // Keyed on the orientation, so the lock is reapplied each time the view model reports a new
    // device orientation.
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

private fun Activity.startPictureInPicture(cameraScreenViewModel: CameraScreenViewModel) {
    // Picture-in-picture params need API 26; on older devices this does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // 1. Listen for picture-in-picture mode changes
        if (this is ComponentActivity) {
            // Forwards every picture-in-picture enter and exit to the view model, so screen state
            // follows the window mode.
            this.addOnPictureInPictureModeChangedListener { isInPiP ->
                cameraScreenViewModel.updatePipState(isInPiP.isInPictureInPictureMode)
            }
        }

        val builder = PictureInPictureParams.Builder()

        // 2. Check current recording status
        val isRecording = cameraScreenViewModel.screenState.value.isInCapture()
        val dimension = cameraScreenViewModel.getCameraAspectRatio()

        // 3. Build Button(s)
        builder.setActions(
            buildRemoteActionsForPip(
                this,
                if (isRecording) R.drawable.ic_pip_capture_stop else R.drawable.ic_camera_capture_start,
                if (isRecording) 0 else 1,
                "CAMERA_PIP_ACTION",
            )
        )

        // The platform rejects aspect ratios outside roughly 1:2.39 to 2.39:1, so the camera ratio
        // must stay in that range or entering picture-in-picture throws.
        val ratio = Rational(dimension.width, dimension.height)
        builder.setAspectRatio(ratio)

        // setSeamlessResizeEnabled exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(false)
        }

        val params = builder.build()
        this.enterPictureInPictureMode(params)
    }
}

private fun Activity.updatePictureInPictureAction(cameraScreenViewModel: CameraScreenViewModel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Reads the capture state at call time, so call this after each capture start or stop to
        // swap the stop and start button.
        val isRecording = cameraScreenViewModel.screenState.value.isInCapture()
        val builder = PictureInPictureParams.Builder()
        builder.setActions(
            buildRemoteActionsForPip(
                this,
                if (isRecording) R.drawable.ic_pip_capture_stop else R.drawable.ic_camera_capture_start,
                if (isRecording) 0 else 1,
                "CAMERA_PIP_ACTION",
            )
        )
        this.setPictureInPictureParams(builder.build())
    }
}
