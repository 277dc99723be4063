/*
 * Shows a snackbar hint asking the user to turn the phone to landscape, built on BrisariaSnackbar
 * with an icon, title and message.
 */
package app.brisaria.android.presentation.camera.compose.feedback

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.brisaria.android.common.design.components.BrisariaSnackbar

import com.brisaria.app.R

/**
 * Hint suggesting the users to rotate their phone horizontally.
 */
@Composable
fun LandscapeHintSnackbar() {
    // Unlike the organization hint, no action label or click handler is passed here.
    BrisariaSnackbar(
        message = stringResource(R.string.camera_info_level_device_description),
        iconId = R.drawable.ic_camera_landscape_turn_hint,
        title = stringResource(R.string.camera_info_turn_device_title)
    )
}
