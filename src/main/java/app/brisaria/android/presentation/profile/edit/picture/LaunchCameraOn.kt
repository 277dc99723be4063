/*
 * Sets the shared camera launch flag to true, requesting a camera launch.
 */
package app.brisaria.android.presentation.profile.edit.picture

import androidx.compose.runtime.MutableState

private class LaunchCameraOn(
    private val launchCameraDelegate: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        launchCameraDelegate.value = true
    }
}
