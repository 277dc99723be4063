package app.brisaria.android.presentation.camera.compose.feedback

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.brisaria.android.common.design.components.BrisariaSnackbar
import app.brisaria.android.domain.model.organization.Organization

import com.brisaria.app.R

/**
 * Warning about the organization that will publish content captured in this session.
 *
 * Ephemeral hint suggesting to change the current organization. Nothing is shown when [org] is null.
 *
 * @param org Current organization
 * @param onActionClick Action to perform when clicking the hint's action
 */
@Composable
fun CurrentOrganizationMessage(
    org: Organization?,
    onActionClick: () -> Unit
) {
    // Emits nothing when org is null, so callers can pass an organization that is not yet known.
    org?.let {
        // The organization's name fills the hint text, and the action invokes onActionClick.
        BrisariaSnackbar(
            message = stringResource(R.string.camera_info_organization_hint, org.name),
            actionLabel = stringResource(R.string.change),
            onActionClick = onActionClick
        )
    }
}

/**
 * Ephemeral hint suggesting users to unplug their device charger.
 */
@Composable
fun UnplugChargerMessage() {
    // Title and image only, with no action passed.
    BrisariaSnackbar(
        message = stringResource(R.string.camera_info_unplug_device_description),
        iconId = R.drawable.ic_battery_unplug,
        title = stringResource(R.string.camera_info_unplug_device_title)
    )
}
