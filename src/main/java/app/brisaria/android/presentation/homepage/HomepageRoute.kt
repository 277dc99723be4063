/*
 * Connects the homepage screen to its navigation callbacks and view models by passing each one
 * straight through to HomepageScreen. Only the profile callback is adapted; every other argument
 * keeps its name and value, so the route adds no state or logic of its own.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

/**
 * The caller must supply every navigation lambda and all four view models, since nothing is
 * created or defaulted here except the modifier.
 */
@Composable
fun HomepageRoute(
  modifier: Modifier = Modifier,
  onNavigateToLeaderboard: () -> Unit,
  onNavigateToSettings: () -> Unit,
  onNavigateToProfile: (userName: String) -> Unit,
  onNavigateToCamera: () -> Unit,
  onNavigateToCapture: (String, Capture) -> Unit,
  onNavigateToMap: (String, String, LatLng?) -> Unit,
  onNavigateToCommunity: () -> Unit,
  onNavigateToCommunityCard: (CommunityNewsCardItem) -> Unit,
  onNavigateToLocalCapturesUpload: () -> Unit,
  onNavigateToLearnMore: () -> Unit,
  onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
  homepageViewModel: HomepageViewModel,
  automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
  guestDialogViewModel: GuestDialogViewModel,
  deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel
) {
  // HomepageScreen calls its profile callback with a second argument; the wrapper lambda discards
  // it and forwards only the user name to the caller.
  HomepageScreen(
    modifier = modifier,
    onNavigateToLeaderboard = onNavigateToLeaderboard,
    onNavigateToSettings = onNavigateToSettings,
    onNavigateToProfile = { userName, _ -> onNavigateToProfile(userName) },
    onNavigateToCamera = onNavigateToCamera,
    onNavigateToCapture = onNavigateToCapture,
    onNavigateToMap = onNavigateToMap,
    onNavigateToCommunity = onNavigateToCommunity,
    onNavigateToCommunityCard = onNavigateToCommunityCard,
    onNavigateToLocalCapturesUpload = onNavigateToLocalCapturesUpload,
    onNavigateToLearnMore = onNavigateToLearnMore,
    onShowSnackbar = onShowSnackbar,
    homepageViewModel = homepageViewModel,
    automaticUploadDialogViewModel = automaticUploadDialogViewModel,
    guestDialogViewModel = guestDialogViewModel,
    deleteCaptureDialogViewModel = deleteCaptureDialogViewModel
  )
}
