/*
 * Shows a modal bottom sheet for changing the profile picture. Its visibility, loading and error
 * flags all come from the view model's UI state flow. The sheet offers three actions: take a photo
 * with the system camera into a temp file exposed through a FileProvider URI, pick an image with
 * the system photo picker, or remove the current picture. Each result or click is handed to
 * CameraImageSaved, PickedImageUri or RemoveImageAction together with the view model. A camera
 * launch first passes through a permission gate whose permission list depends on the OS version.
 * When the sheet is hidden, an error flag is turned into a snackbar and then cleared.
 */
package app.brisaria.android.presentation.profile.edit.picture

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.permissions.BrisariaRequirePermission
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.app.R
import java.io.File

@Composable
fun EditProfilePictureBottomSheet(
    onShowSnackBar: (message: String) -> Unit,
    editProfilePictureViewModel: EditProfilePictureViewModel,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and every
    // branch below reads its flags from this one snapshot.
    val uiState by editProfilePictureViewModel.uiState.collectAsStateWithLifecycle()
    // skipPartiallyExpanded = false keeps the half-expanded state available to the sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // This sits outside the isShown check, so the no-internet dialog can appear whether or not the
    // sheet is visible; both the button and a dismiss clear the flag.
    if (uiState.isNoInternetErrorDialog) {
        BrisariaBaseDialog(
            title = stringResource(R.string.edit_profile_error_dialog_title),
            message = stringResource(R.string.make_sure_you_have_a_data_connection),
            positiveButtonText = stringResource(R.string.ok),
            onPositiveButtonClicked = editProfilePictureViewModel::hideNoInternetErrorDialog,
            onDismissRequest = editProfilePictureViewModel::hideNoInternetErrorDialog,
        )
    }

    // A blocking full-screen spinner: the empty onDismissRequest ignores back presses and outside
    // taps, so the dialog goes away only when isLoading turns false. Turning off
    // usePlatformDefaultWidth lets the Box fill the screen, so the spinner is centred.
    if (uiState.isLoading) {
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
            content = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            },
        )
    }

    if (uiState.isShown) {
        // Remembered inside the isShown branch, so the flag is dropped when the sheet hides and
        // starts as false each time the sheet is shown again.
        var launchCamera by remember { mutableStateOf(false) }

        // When errorDialogMessage is null, a generic update-failed text is shown instead.
        if (uiState.isErrorDialog) {
            BrisariaBaseDialog(
                title = stringResource(R.string.edit_profile_error_dialog_title),
                message = uiState.errorDialogMessage
                    ?: stringResource(R.string.edit_profile_error_update_user_description_message),
                positiveButtonText = stringResource(R.string.ok),
                onPositiveButtonClicked = editProfilePictureViewModel::hideErrorDialog,
                onDismissRequest = editProfilePictureViewModel::hideErrorDialog,
            )
        }

        // Swiping the sheet away or tapping outside it calls hide on the view model, which drives
        // isShown back to false.
        BrisariaBottomSheetLayout(
            sheetState = sheetState,
            onDismiss = editProfilePictureViewModel::hide,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.medium,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BottomSheetDefaults.DragHandle()

                Text(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = brisariaSpacing.small),
                    text = stringResource(R.string.edit_profile_picture_title),
                    style = refTypography.bodyLargeMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                // Remembered so the camera writes to, and CameraImageSaved later submits, the same
                // temp file across recompositions. It is created in the app's external pictures
                // directory.
                val file = remember {
                    File.createTempFile(
                        "profile_image",
                        ".jpg",
                        BrisariaApplication.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    )
                }

                // Turns the private file path into a content URI that the external camera app is
                // allowed to write to; the authority string has to equal the one the FileProvider
                // is registered under.
                val cameraImageUri = remember {
                    FileProvider.getUriForFile(
                        BrisariaApplication.appContext,
                        "com.brisaria.app.fileprovider",
                        file,
                    )
                }

                // TakePicture reports a Boolean success flag. The callback is remembered per view
                // model and file, so the same object is reused across recompositions.
                val imageCameraTaker = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.TakePicture(),
                    onResult = remember(editProfilePictureViewModel, file) {
                        CameraImageSaved(editProfilePictureViewModel, file)
                    },
                )

                // The click only raises launchCamera; the permission check and the camera launch
                // happen in the composition block below.
                IconTextButton(
                    text = stringResource(R.string.edit_profile_picture_take_photo),
                    imageVector = ImageVector.vectorResource(R.drawable.ic_camera),
                    enabled = !uiState.isLoading,
                    onClick = {
                        // request camera permission
                        launchCamera = true
                    },
                )

                // While launchCamera is true, the permission flow stays in composition. Once it is
                // granted, the camera is launched and the flag is reset, so the flow leaves
                // composition and the launch is not repeated on the next recomposition. If
                // permission is refused, the flag stays true until the negative action clears it.
                if (launchCamera) {
                    RequirePermission(
                        onNegativeAction = remember { { launchCamera = false } },
                        hasPermission = { isGranted ->
                            // launch system camera to take picture
                            if (isGranted) {
                                // The camera app writes the full-size image into the temp file
                                // behind this URI, and the result callback is then invoked with
                                // the success flag.
                                imageCameraTaker.launch(cameraImageUri)
                                launchCamera = false
                            }
                        },
                    )
                }

                // PickVisualMedia returns the chosen URI, or null when the user backs out without
                // picking.
                val imagePicker =
                    rememberLauncherForActivityResult(
                        contract = ActivityResultContracts.PickVisualMedia(),
                        onResult = remember(editProfilePictureViewModel) {
                            PickedImageUri(editProfilePictureViewModel)
                        },
                    )

                IconTextButton(
                    text = stringResource(R.string.edit_profile_picture_choose_photo),
                    imageVector = ImageVector.vectorResource(R.drawable.ic_image_statistics),
                    enabled = !uiState.isLoading,
                    onClick = { imagePicker.launch(PickVisualMediaRequest()) },
                )

                // RemoveImageAction is passed as the click handler itself, so it is invoked
                // directly as a () -> Unit.
                IconTextButton(
                    text = stringResource(R.string.edit_profile_picture_remove_photo),
                    imageVector = ImageVector.vectorResource(R.drawable.ic_delete_fill),
                    enabled = !uiState.isLoading,
                    onClick = RemoveImageAction(editProfilePictureViewModel),
                )
            }
        }

        // Runs once each time the sheet is shown. The sheet state starts hidden, so this animates
        // the sheet in.
        LaunchedEffect(Unit) {
            sheetState.show()
        }
    } else {
        // Resolved here because stringResource is composable and cannot be called inside the
        // effect's coroutine.
        val snackBarMessage = stringResource(R.string.edit_profile_error_update_image_message)
        // Keyed on isErrorDialog. An error raised while the sheet is hidden shows a snackbar and
        // then clears the flag. Clearing it restarts the effect with false, and that second run
        // does nothing.
        LaunchedEffect(uiState.isErrorDialog) {
            if (uiState.isErrorDialog) {
                onShowSnackBar(snackBarMessage)
                editProfilePictureViewModel.hideErrorDialog()
            }
        }
    }
}

/**
 * A full-width clickable row with an icon and a label. The label also serves as the icon's content
 * description, and a disabled row ignores taps.
 */
@Composable
private fun IconTextButton(
    modifier: Modifier = Modifier,
    text: String,
    imageVector: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) = Row(
    modifier = modifier
        .clickable(
            enabled = enabled,
            onClick = onClick,
        )
        .fillMaxWidth()
        .padding(vertical = brisariaSpacing.preSmall),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The icon is sized 24 dp and tinted with onSurface, so it matches the label colour in both
    // light and dark themes.
    Image(
        imageVector = imageVector,
        contentDescription = text,
        modifier = Modifier
            .padding(
                horizontal = brisariaSpacing.small,
                vertical = 0.dp,
            )
            .size(24.dp),
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
    )
    Text(
        text = text,
        style = refTypography.bodyLargeRegular,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

// region permissions
@SuppressLint("InlinedApi")
@Composable
private fun RequirePermission(
    onNegativeAction: () -> Unit,
    hasPermission: @Composable (Boolean) -> Unit = {},
) {
    // Required permission for OS versions.
    val mediaPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 (R) and above only CAMERA is requested. Below that, the two external
            // storage permissions are added to the list as well.
            listOf(
                Manifest.permission.CAMERA,
            )
        } else {
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }

    // The content lambda forwards only the first value it receives, the all-granted flag, to
    // hasPermission; the second value is ignored.
    BrisariaRequirePermission(
        permissions = mediaPermissions,
        settingsDialog = { openSettings, closeDialog ->
            BrisariaBaseDialog(
                title = stringResource(R.string.edit_profile_permissions_dialog_camera_title),
                message = stringResource(R.string.edit_profile_permissions_dialog_camera_description),
                positiveButtonText = stringResource(R.string.permissions_dialog_go_to_settings_button),
                negativeButtonText = stringResource(R.string.cancel),
                onPositiveButtonClicked = openSettings,
                onNegativeButtonClicked = remember(closeDialog, onNegativeAction) {
                    {
                        // Cancelling and dismissing both close the settings dialog first and then
                        // run onNegativeAction, which in the sheet resets launchCamera and removes
                        // this permission flow from composition.
                        closeDialog()
                        onNegativeAction()
                    }
                },
                onDismissRequest = remember(onNegativeAction, closeDialog) {
                    {
                        closeDialog()
                        onNegativeAction()
                    }
                },
            )
        },
        content = { allPermissionsGranted, _ -> hasPermission(allPermissionsGranted) },
    )
}
// endregion
