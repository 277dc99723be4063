package app.brisaria.android.common.design.components.permissions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.presentation.findActivity
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Composable that is used to request permission if missing and retrieve the permission callback
 *
 * @param permissions list of permissions
 * @param askForPermission flag to let the composable know you want to ask for permissions
 * @param infoDialog dialog that pops up when user has denied a permission before
 * @param settingsDialog dialog that pops up when user has denied a permission multiple times and
 * we prompt him to go to the app settings to allow required permission
 * @param content callback to notify user of permission and allPermissionsGranted flag
 * */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun BrisariaRequirePermission(
    permissions: List<String>,
    askForPermission: MutableStateFlow<Boolean> = remember { MutableStateFlow(true) },
    infoDialog: @Composable ((onConfirm: () -> Unit, onDismiss: () -> Unit) -> Unit)? = null,
    settingsDialog: @Composable ((onConfirm: () -> Unit, onDismiss: () -> Unit) -> Unit)? = null,
    content: @Composable (Boolean, Map<String, Boolean>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    var showRationaleDialog by remember {
        mutableStateOf(false)
    }

    var showSettingsDialog by remember {
        mutableStateOf(false)
    }

    val permissionsPreferencesManager = remember { PermissionsSharedPreferencesManager(context) }

    // The result is ignored. It only records that this exact permission list was requested, keyed
    // by its toString(). That record gates the settings dialog.
    val permissionsState = rememberMultiplePermissionsState(
        permissions
    ) { _ ->
        permissionsPreferencesManager.saveAskedForPermission(permissions.toString())
    }

    val askPermission by askForPermission.collectAsStateWithLifecycle()

    if (!permissionsState.allPermissionsGranted) {
        // The rationale takes precedence. Both dialogs stay hidden until a request is launched,
        // and dismissing either hides both.
        if (infoDialog != null && permissionsState.shouldShowRationale && showRationaleDialog) {
            infoDialog(
                { askForPermission.value = true },
                { showRationaleDialog = false; showSettingsDialog = false }
            )
        } else if (settingsDialog != null && showSettingsDialog && permissionsPreferencesManager.hasAskedForPermission(
                permissions.toString()
            )
        ) {
            // Reached only when the rationale branch does not apply and this list was requested
            // before.
            settingsDialog(
                { openAppSettings(context.findActivity()) },
                { showRationaleDialog = false; showSettingsDialog = false }
            )
        }

        // Keyed on askPermission. The flag is reset to false before launching, so one true value
        // sends one request. Setting it true again, as the rationale confirm does, launches
        // another.
        LaunchedEffect(askPermission) {
            if (askPermission) {
                askForPermission.value = false
                showRationaleDialog = true
                showSettingsDialog = true
                permissionsState.launchMultiplePermissionRequest()
            }
        }
    }

    // Called on every recomposition, granted or not. The map holds each permission string and
    // whether it is granted.
    content(
        permissionsState.allPermissionsGranted,
        permissionsState.permissions.associate { it.permission to it.status.isGranted }
    )
}

/**
 * Opens this app's details page in system settings.
 */
private fun openAppSettings(activity: Activity) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.packageName, null)
    )
    activity.startActivity(intent)
}
