/*
 * Handles the camera permission result by launching the camera capture into the prepared Uri and
 * clearing the launch request flag.
 */
package app.brisaria.android.presentation.profile.edit.picture

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CameraPermissionResult(
    private val imageCameraTaker: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraImageUri: Uri?,
    private val launchCameraDelegate: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(isGranted: Boolean) {
        // A denied permission does nothing, so the launch flag keeps its current value.
        if (isGranted) {
            imageCameraTaker.launch(cameraImageUri!!)
            // Clearing after launching means each request set to true produces one camera launch.
            launchCameraDelegate.value = false
        }
    }
}
