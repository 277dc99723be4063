/*
 * Registers the map destination for one capture. Its view model gets an anonymous
 * LocalCaptureDetailsMapNavController that forwards to the lambdas passed to
 * localCaptureDetailsMapScreen, so the view model navigates only through those callbacks. The
 * upload and guest dialogs get their own view models from the application.
 */
package app.brisaria.android.presentation.capture.map

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.brisaria.android.presentation.capture.edit.navigateToLocalCaptureDetailsImageEdit
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.findActivity
import java.net.URLEncoder

/**
 * Shared by the navigate path and the composable pattern below.
 */
private const val LOCAL_CAPTURE_DETAILS_MAP_ROUTE = "local_capture_details_map_route"

/**
 * The id is URL-encoded so it stays one path segment, as in the other capture routes.
 */
fun NavController.navigateToLocalCaptureDetailsMap(captureId: String) {
    navigate("$LOCAL_CAPTURE_DETAILS_MAP_ROUTE/${URLEncoder.encode(captureId, URL_CHARACTER_ENCODING)}")
}

// An image picked on the map opens in the image screen.
fun NavHostController.onLocalDetailsMapClusterClick(captureId: String, index: Int) {
    // The index from the map goes on unchanged as the image the edit screen selects.
    navigateToLocalCaptureDetailsImageEdit(captureId, index)
}

/**
 * The map view model reports cluster clicks through onClusterClick, and the guest dialog uses
 * onNavigateToAuthenticationSelection.
 */
fun NavGraphBuilder.localCaptureDetailsMapScreen(
    onNavigateBack: () -> Unit,
    onClusterClick: (captureId: String, index: Int) -> Unit,
    onNavigateToAuthenticationSelection: () -> Unit,
) {
    // A single string argument, the capture id, read back through LocalCaptureDetailsMapArgs.
    composable(
        route = "$LOCAL_CAPTURE_DETAILS_MAP_ROUTE/{capture_id}",
        arguments = listOf(navArgument("capture_id") { type = NavType.StringType }),
    ) { navBackStackEntry ->
        val captureId = LocalCaptureDetailsMapArgs(navBackStackEntry.arguments).captureId
        // The factories take the Application, reached through the hosting activity.
        val application = LocalContext.current.findActivity().application
        // The route itself gets only onNavigateBack; cluster clicks reach navigation only through
        // the view model's nav controller.
        LocalCaptureDetailsMapRoute(
            onNavigateBack = onNavigateBack,
            localCaptureDetailsMapViewModel = viewModel(
                factory = LocalCaptureDetailsMapViewModel.Factory(
                    application,
                    captureId,
                    object : LocalCaptureDetailsMapNavController {
                        // Back from the view model and back from the route both end in the same
                        // onNavigateBack.
                        override fun navigateBack() = onNavigateBack()

                        // The view model supplies both the id and the index, so a cluster may name
                        // the capture it belongs to.
                        override fun navigateToCaptureImageDetails(captureId: String, index: Int) =
                            onClusterClick(captureId, index)
                    },
                ),
            ),
            automaticUploadDialogViewModel = viewModel(factory = AutomaticUploadDialogViewModel.Factory(application)),
            guestDialogViewModel = viewModel(
                factory = GuestDialogViewModel.Factory(application, onNavigateToAuthenticationSelection),
            ),
        )
    }
}
