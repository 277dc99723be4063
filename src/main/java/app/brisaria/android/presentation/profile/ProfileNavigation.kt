package app.brisaria.android.presentation.profile

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.findActivity
import java.net.URLEncoder

private const val PROFILE_ROUTE = "profile_route"

/**
 * The keys ProfileArgs reads from the back stack entry's arguments.
 */
private const val USER_NAME = "userName"

private const val IS_CURRENT_USER = "isCurrentUser"

/**
 * Another user's profile, found by its user name.
 */
fun NavController.navigateToProfile(userName: String) {
    navigate("$PROFILE_ROUTE/${URLEncoder.encode(userName, URL_CHARACTER_ENCODING)}?$IS_CURRENT_USER=false")
}

/**
 * The signed-in user's own profile.
 */
fun NavController.navigateToMyProfile(
    userName: String,
    popUpTo: (NavOptionsBuilder) -> Unit = {},
) {
    navigate("$PROFILE_ROUTE/${URLEncoder.encode(userName, URL_CHARACTER_ENCODING)}?$IS_CURRENT_USER=true") {
        popUpTo(this)
    }
}

fun NavGraphBuilder.profileScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToCamera: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToCapture: (String, Capture) -> Unit,
    onNavigateToMap: (String, String, Capture) -> Unit,
    onShowSnackBar: (String) -> Unit,
) {
    composable(
        route = "$PROFILE_ROUTE/{$USER_NAME}?$IS_CURRENT_USER={$IS_CURRENT_USER}",
        arguments = listOf(
            navArgument(USER_NAME) { type = NavType.StringType },
            navArgument(IS_CURRENT_USER) {
                type = NavType.BoolType
                defaultValue = false
            },
        ),
    ) {
        val activity = LocalContext.current.findActivity()
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.PROFILE)
        }
        val args = ProfileArgs(it.arguments)
        val profileViewModel = viewModel<ProfileViewModel>(
            factory = ProfileViewModel.Factory(activity.application, args.userName, args.isCurrentUser),
        )
        val deleteCaptureDialogViewModel = viewModel<DeleteCaptureDialogViewModel>(
            factory = DeleteCaptureDialogViewModel.Factory(application = activity.application),
        )
        ProfileRoute(
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToEditProfile = onNavigateToEditProfile,
            onNavigateToCamera = onNavigateToCamera,
            onBackPressed = onNavigateBack,
            onNavigateToCapture = onNavigateToCapture,
            onNavigateToMap = onNavigateToMap,
            onShowSnackBar = onShowSnackBar,
            viewModel = profileViewModel,
            deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
        )
    }
}
