/*
 * Gates the camera screen behind runtime permissions and, once they are granted, starts the camera
 * and draws the screen, a dim layer and an optional playground overlay. CameraScreenRoute reads
 * the view model's shared-storage flag, which picks the permission list that RequirePermission
 * requests. RequirePermission passes a granted flag back through its content lambda, and
 * cancelling or dismissing either permission dialog calls the navigate-back callback.
 */
package app.brisaria.android.presentation.camera.compose

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.permissions.BrisariaRequirePermission
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import com.brisaria.app.R

@Composable
fun CameraScreenRoute(
    onNavigateBack: () -> Unit,
    cameraScreenViewModel: CameraScreenViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel
) {
    // The shared-storage flag is collected here, so a change in it recomposes the route with a
    // different permission list.
    RequirePermission(
        cameraScreenViewModel.sharedStorageEnabled.collectAsStateWithLifecycle().value,
        onNavigateBack
    ) {
        // When the flag is false, nothing is drawn inside the permission wrapper.
        if (it) {
            // The Unit key runs initCamera once each time this branch enters composition. If
            // permission is lost and regained, the branch leaves and re-enters composition, so
            // initCamera runs again.
            LaunchedEffect(Unit) {
                cameraScreenViewModel.initCamera()
            }

            CameraScreen(
                viewModel = cameraScreenViewModel,
                requestLocationDialogViewModel = requestLocationDialogViewModel,
                onBackPressed = onNavigateBack
            )
            // The dim state is collected as a flow, so toggling it in the view model recomposes
            // only this layer's input.
            ScreenDimLayer(cameraScreenViewModel.isScreenDimEnabled
                .collectAsStateWithLifecycle().value)
            PlaygroundOverlay(cameraScreenViewModel)
        }
    }
}

@Composable
private fun PlaygroundOverlay(cameraScreenViewModel: CameraScreenViewModel) {
    // screenState is collected only while the playground is enabled, so the capture state is not
    // observed otherwise.
    if (PlaygroundManagerImpl.isEnabled()) {
        val screenState = cameraScreenViewModel.screenState.collectAsStateWithLifecycle()
        PlaygroundManagerImpl.lifecycle.CameraOverlay(
            screenState.value.isInCapture()
        )
    }
}

@Composable
private fun RequirePermission(
    sharedStorageEnabled: Boolean,
    onNegativeAction: () -> Unit,
    hasPermission: @Composable (Boolean) -> Unit = { }
) {
    // Storage permissions are only requested below Android 11 when shared storage is used
    val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && sharedStorageEnabled) {
        // For example, on API 29 with shared storage on, five permissions are requested. On API
        // 30, or with shared storage off, only the camera and two location permissions are
        // requested.
        listOf(
            CAMERA,
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION,
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE
        )
    } else {
        listOf(
            CAMERA,
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION,
        )
    }
    // In both dialogs, the cancel and dismiss paths call dismissDialog before onNegativeAction, so
    // the dialog closes before the route navigates back. The positive button forwards the callback
    // that BrisariaRequirePermission supplies. The content lambda drops its second argument and
    // forwards only the granted flag.
    BrisariaRequirePermission(
        permissions = permissions,
        infoDialog = { onPositiveClick, dismissDialog ->
            BrisariaBaseDialog(
                title = stringResource(id = R.string.permissions_dialog_title),
                message = stringResource(id = R.string.permissions_dialog_camera),
                positiveButtonText = stringResource(id = R.string.continue_str),
                negativeButtonText = stringResource(id = R.string.cancel),
                onPositiveButtonClicked = onPositiveClick,
                onDismissRequest = {
                    dismissDialog()
                    onNegativeAction()
                },
                onNegativeButtonClicked = {
                    dismissDialog()
                    onNegativeAction()
                }
            )
        },
        settingsDialog = { onPositiveClick, dismissDialog ->
            BrisariaBaseDialog(
                title = stringResource(id = R.string.permissions_dialog_title),
                message = stringResource(id = R.string.permissions_dialog_camera_settings_prompt),
                positiveButtonText = stringResource(id = R.string.permissions_dialog_go_to_settings_button),
                negativeButtonText = stringResource(id = R.string.cancel),
                onPositiveButtonClicked = onPositiveClick,
                onDismissRequest = {
                    dismissDialog()
                    onNegativeAction()
                },
                onNegativeButtonClicked = {
                    dismissDialog()
                    onNegativeAction()
                }
            )
        },
        content = { allPermissionsGranted, _ ->
            hasPermission(allPermissionsGranted)
        }
    )
}
