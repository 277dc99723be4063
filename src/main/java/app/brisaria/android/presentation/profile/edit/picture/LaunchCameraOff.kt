/*
 * Clears the shared camera launch flag that LaunchCameraOn sets and CameraPermissionResult also
 * resets.
 */
package app.brisaria.android.presentation.profile.edit.picture

import androidx.compose.runtime.MutableState

private class LaunchCameraOff(
    private val launchCameraDelegate: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        launchCameraDelegate.value = false
    }
}
