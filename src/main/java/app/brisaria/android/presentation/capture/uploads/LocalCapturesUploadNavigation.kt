/*
 * Registers the local captures upload destination in a navigation graph and gives NavController
 * helpers that callers wire into its callbacks. When shown, the destination logs a screen view,
 * builds four view models from the application context and passes them with the callbacks to
 * LocalCapturesUploadRoute. The finished callback goes to the upload view model's factory and the
 * sign-up callback to the guest dialog's factory, so those view models start that navigation, not
 * the route. The route string is private, so other code reaches this screen through
 * navigateToLocalCapturesUpload.
 */
package app.brisaria.android.presentation.capture.uploads

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.authentication.entry.navigateToAuthenticationSelection
import app.brisaria.android.presentation.capture.navigateToLocalCaptureDetails
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.homepage.navigateToHomepage

fun NavController.navigateToLocalCapturesUpload() {
  navigate(route = LOCAL_CAPTURES_UPLOAD_ROUTE)
}

/** A capture tapped in the uploads list opens its details. */
fun NavController.onLocalUploadItemClick(capture: Capture) {
  navigateToLocalCaptureDetails(capture.id)
}

/** A guest who chose to sign up from the uploads screen goes to the sign-in choice. */
fun NavController.onUploadItemsClick() {
  navigateToAuthenticationSelection()
}

/** Once the upload of all captures has started, the uploads screen gives way to the homepage. */
fun NavController.onUploadItemsFinished() {
  navigateToHomepage()
}

fun NavGraphBuilder.localCapturesUploadScreen(
    onNavigateBack: () -> Unit,
    onLocalUploadItemClick: (Capture) -> Unit,
    onUploadItemsClick: () -> Unit,
    onUploadListFinished: () -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
  composable(
      route = LOCAL_CAPTURES_UPLOAD_ROUTE,
  ) {
    val context = LocalContext.current
    // findActivity resolves the hosting activity from the composition context; that activity feeds
    // analytics, and its application feeds all four factories.
    val activity = context.findActivity()

    // Keyed on Unit, the effect runs once when this destination enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
      AnalyticsManager.analytics.trackScreenView(
          activity, ScreenName.TO_UPLOAD_CAPTURES_LIST)
    }
    val applicationContext = activity.application
    // viewModel() scopes each instance to this back stack entry, so its factory runs only when no
    // instance exists yet for the entry.
    val uploadsViewModel: LocalCapturesUploadViewModel =
        viewModel(
            factory = LocalCapturesUploadViewModel.Factory(applicationContext, onUploadListFinished))
    val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel =
        viewModel(factory = AutomaticUploadDialogViewModel.Factory(applicationContext))
    val guestDialogViewModel: GuestDialogViewModel =
        viewModel(
            factory =
                GuestDialogViewModel.Factory(applicationContext, onUploadItemsClick))
    val deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel =
        viewModel(factory = DeleteCaptureDialogViewModel.Factory(applicationContext))
    // onLocalUploadItemClick becomes onNavigateToCapture here; onUploadItemsClick and
    // onUploadListFinished reach the screen only through the view models.
    LocalCapturesUploadRoute(
        onNavigateBack = onNavigateBack,
        onNavigateToCapture = onLocalUploadItemClick,
        onShowSnackBar = onShowSnackbar,
        localCapturesUploadViewModel = uploadsViewModel,
        automaticUploadDialogViewModel = automaticUploadDialogViewModel,
        guestDialogViewModel = guestDialogViewModel,
        deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
    )
  }
}

private const val LOCAL_CAPTURES_UPLOAD_ROUTE = "local_captures_upload_route"
