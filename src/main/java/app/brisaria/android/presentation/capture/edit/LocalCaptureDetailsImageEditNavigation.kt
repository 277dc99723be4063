/*
 * Registers the image edit destination. The capture id travels as an encoded path segment and the
 * selected index as an integer segment. The screen gets a view model for that image, a delete
 * dialog view model for the same capture, and sharing through the activity.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.brisaria.android.common.device.phone.shareImage
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import app.brisaria.android.presentation.findActivity
import java.net.URLEncoder

private const val LOCAL_CAPTURE_DETAILS_IMAGE_EDIT_ROUTE = "local_capture_details_image_edit_route"

/**
 * For example, id "cap 1" with index 2 gives "local_capture_details_image_edit_route/cap+1/2".
 */
fun NavController.navigateToLocalCaptureDetailsImageEdit(captureId: String, selectedIndex: Int) {
    navigate(
        "$LOCAL_CAPTURE_DETAILS_IMAGE_EDIT_ROUTE/${URLEncoder.encode(captureId, URL_CHARACTER_ENCODING)}/$selectedIndex",
    )
}

fun NavGraphBuilder.localCaptureDetailsImageEditScreen(
    onNavigateBack: () -> Unit,
) {
    // Two path arguments: the capture id as a string and the selected index as an integer.
    composable(
        route = "$LOCAL_CAPTURE_DETAILS_IMAGE_EDIT_ROUTE/{capture_id}/{selected_index}",
        arguments = listOf(
            navArgument("capture_id") { type = NavType.StringType },
            navArgument("selected_index") { type = NavType.IntType },
        ),
    ) { navBackStackEntry ->
        val arguments = LocalCaptureDetailsImageEditArgs(navBackStackEntry.arguments)
        // The activity is needed both for the bound shareImage reference and for the application
        // the factories take.
        val activity = LocalContext.current.findActivity()
        // Back is the only way this screen leaves through navigation; sharing goes through the
        // activity.
        LocalCaptureDetailsImageEditRoute(
            onNavigateBack = onNavigateBack,
            onShareImage = activity::shareImage,
            localCaptureDetailsImageEditViewModel = viewModel(
                factory = LocalCaptureDetailsImageEditViewModel.Factory(
                    activity.application,
                    arguments.captureId,
                    arguments.selectedIndex,
                ),
            ),
            deleteImageDialogViewModel = viewModel(
                factory = DeleteLocalImageDialogViewModel.Factory(activity.application, arguments.captureId),
            ),
        )
    }
}
