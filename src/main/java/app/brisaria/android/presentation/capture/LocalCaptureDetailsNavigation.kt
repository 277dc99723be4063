/*
 * Registers the local capture details destination with the functions that navigate to and out of
 * it. The capture id is URL-encoded into the route path, read back from the capture_id argument,
 * and bound into the screen's view models and delete dialog. The NavHostController click functions
 * match the callback parameters of localCaptureDetailsScreen.
 */
package app.brisaria.android.presentation.capture

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.brisaria.android.presentation.capture.edit.navigateToLocalCaptureDetailsImageEdit
import app.brisaria.android.presentation.capture.map.navigateToLocalCaptureDetailsMap
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.homepage.navigateToHomepage
import java.net.URLEncoder

/**
 * The same prefix builds the navigate path and the composable pattern, so the two must stay equal.
 */
private const val LOCAL_CAPTURE_DETAILS_ROUTE = "local_capture_details_route"

fun NavController.navigateToLocalCaptureDetails(captureId: String) {
    // Encoding keeps an id as one path segment: "a/b c" becomes "a%2Fb+c".
    navigate("$LOCAL_CAPTURE_DETAILS_ROUTE/${URLEncoder.encode(captureId, URL_CHARACTER_ENCODING)}")
}

/**
 * The index selects which image of the capture the edit screen opens first.
 */
fun NavHostController.onLocalCaptureEditButtonClick(captureId: String, index: Int) {
    navigateToLocalCaptureDetailsImageEdit(captureId, index)
}

fun NavHostController.onLocalCaptureMapClick(captureId: String) {
    navigateToLocalCaptureDetailsMap(captureId)
}

// An upload started from the details leaves for the homepage.
fun NavHostController.onLocalCaptureSaveButtonClick() {
    navigateToHomepage()
}

fun NavGraphBuilder.localCaptureDetailsScreen(
    onNavigateBack: () -> Unit,
    onEditButtonClick: (captureId: String, index: Int) -> Unit,
    onMapClick: (captureId: String) -> Unit,
    onSaveButtonClick: () -> Unit,
    onNavigateToAuthenticationSelection: () -> Unit,
    showSnackbarMessage: (String) -> Unit,
) {
    // The capture_id string argument is filled from the segment after the prefix.
    composable(
        route = "$LOCAL_CAPTURE_DETAILS_ROUTE/{capture_id}",
        arguments = listOf(navArgument("capture_id") { type = NavType.StringType }),
    ) { navBackStackEntry ->
        val captureId = LocalCaptureDetailsArgs(navBackStackEntry.arguments).captureId
        // The view model factories take the Application, reached through the hosting activity.
        val application = LocalContext.current.findActivity().application
        // viewModel calls the factory only when this back stack entry has no such view model yet.
        // The id and navigator captured on first composition stay in use across recompositions.
        val localCaptureDetailsViewModel: LocalCaptureDetailsViewModel = viewModel(
            factory = LocalCaptureDetailsViewModel.Factory(
                application,
                captureId,
                LocalCaptureDetailsNavigator(onMapClick, onEditButtonClick, onSaveButtonClick, onNavigateBack),
            ),
        )
        // The map callback is bound to this route's capture id, while the edit callback is passed
        // on unchanged to take an id and index.
        LocalCaptureDetailsRoute(
            onNavigateBack = onNavigateBack,
            onNavigateToCaptureImageDetails = onEditButtonClick,
            onNavigateToMap = { onMapClick(captureId) },
            onShowSnackBar = showSnackbarMessage,
            localCaptureDetailsViewModel = localCaptureDetailsViewModel,
            automaticUploadDialogViewModel = viewModel(factory = AutomaticUploadDialogViewModel.Factory(application)),
            guestDialogViewModel = viewModel(
                factory = GuestDialogViewModel.Factory(application, onNavigateToAuthenticationSelection),
            ),
            deleteImageDialogViewModel = viewModel(
                factory = DeleteLocalImageDialogViewModel.Factory(application, captureId),
            ),
        )
    }
}
