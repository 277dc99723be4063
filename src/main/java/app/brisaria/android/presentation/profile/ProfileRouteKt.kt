@file:JvmName("ProfileRouteKt")

package app.brisaria.android.presentation.profile

import androidx.compose.runtime.Composable
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel

/**
 * Stateful profile composable that display the profile ui.
 *
 * @param onNavigateToSettings callback to navigate to settings route.
 * @param onNavigateToEditProfile callback to navigate to edit profile route.
 * @param onBackPressed callback to navigate to previous backstack entry.
 * @param onNavigateToCapture callback to navigate to capture route.
 * @param onShowSnackBar callback to show a snackbar.
 * @param viewModel the profile view model.
 */
@Composable
fun ProfileRoute(
    onNavigateToSettings: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToCamera: () -> Unit,
    onBackPressed: () -> Unit,
    onNavigateToCapture: (String, Capture) -> Unit,
    onNavigateToMap: (String, String, Capture) -> Unit,
    onShowSnackBar: (String) -> Unit,
    viewModel: ProfileViewModel,
    deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
) = ProfileScreen(
    onNavigateToSettings,
    onNavigateToEditProfile,
    onNavigateToCamera,
    onBackPressed,
    onNavigateToCapture,
    onNavigateToMap,
    onShowSnackBar,
    viewModel,
    deleteCaptureDialogViewModel,
)
