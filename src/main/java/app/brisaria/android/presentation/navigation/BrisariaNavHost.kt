package app.brisaria.android.presentation.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.mapbox.mapboxsdk.geometry.LatLng as MapboxLatLng

import app.brisaria.android.common.device.phone.openLocationSettings
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.toMapboxLatLng
import app.brisaria.android.presentation.account.delete.details.deleteAccountDetailsScreen
import app.brisaria.android.presentation.account.delete.overview.deleteAccountOverviewScreen
import app.brisaria.android.presentation.account.information.requestAccountInfoScreen
import app.brisaria.android.presentation.account.password.changePasswordConfirmationScreen
import app.brisaria.android.presentation.account.password.changePasswordRequestScreen
import app.brisaria.android.presentation.authentication.entry.authenticationSelectionScreen
import app.brisaria.android.presentation.authentication.forgotpassword.forgotPasswordScreen
import app.brisaria.android.presentation.authentication.login.emailLoginScreen
import app.brisaria.android.presentation.authentication.registration.registrationScreen
import app.brisaria.android.presentation.blockedaddress.addBlockedAddressScreen
import app.brisaria.android.presentation.blockedaddress.blockedAddressesSelectionScreen
import app.brisaria.android.presentation.camera.compose.cameraScreen
import app.brisaria.android.presentation.capture.localCaptureDetailsScreen
import app.brisaria.android.presentation.capture.navigateToLocalCaptureDetails
import app.brisaria.android.presentation.capture.edit.localCaptureDetailsImageEditScreen
import app.brisaria.android.presentation.capture.map.localCaptureDetailsMapScreen
import app.brisaria.android.presentation.capture.uploads.localCapturesUploadScreen
import app.brisaria.android.presentation.explore.exploreCaptureScreen
import app.brisaria.android.presentation.explore.exploreScreen
import app.brisaria.android.presentation.explore.exploreUserScreen
import app.brisaria.android.presentation.explore.navigateToExploreCapture
import app.brisaria.android.presentation.homepage.homepageScreen
import app.brisaria.android.presentation.leaderboard.leaderboardScreen
import app.brisaria.android.presentation.onboarding.onboardingScreen
import app.brisaria.android.presentation.organization.organizationSelectionScreen
import app.brisaria.android.presentation.profile.profileScreen
import app.brisaria.android.presentation.profile.edit.editProfileScreen
import app.brisaria.android.presentation.settings.compose.settingsScreen
import app.brisaria.android.presentation.theme.themeSelectionScreen

@Composable
fun BrisariaNavHost(
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier,
    startDestination: String,
    user: User?,
    navController: NavHostController,
) {
    // Most non-navigation callbacks below go through this activity: location settings, the
    // permission request, opening URLs, restarting, and the login or password flows.
    val activity = LocalContext.current.findActivity()
    // Keyed on the activity so the same lambda instance survives recomposition; it is also a key
    // of the graph builder below, so a new instance would rebuild the graph.
    val navigateToLocationSettings = remember(activity) {
        { openLocationSettings(activity) }
    }
    // Adapts the three-argument snackbar callback for screens that only show a message; the action
    // label and action are always null here.
    val onShowSnackbarWithMessage = remember(onShowSnackbar) {
        { message: String -> onShowSnackbar(message, null, null) }
    }
    // The builder lambda is remembered with every value the graph closes over as a key, so the
    // graph is rebuilt only when one of them changes. Any new captured value must be added to that
    // key list, or destinations keep using the stale one. Both transitions are None, so
    // destinations switch without animation.
    NavHost(
        modifier = modifier,
        navController = navController,
        startDestination = startDestination,
        contentAlignment = Alignment.Center,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        builder = remember<NavGraphBuilder.() -> Unit>(
            navController,
            activity,
            onShowSnackbar,
            onShowSnackbarWithMessage,
            navigateToLocationSettings,
            user,
            startDestination
        ) {
            {
                // onNavigateToLocationSettings here builds its own lambda rather than reusing
                // navigateToLocationSettings; both call openLocationSettings with the same
                // activity.
                homepageScreen(
                    onAboutItemClick = navController::navigateToAbout,
                    onDrivingModeButtonClick = navController::onDrivingModeButtonClick,
                    onCaptureItemClick = { userName: String, capture: Capture ->
                        navigateToCapture(userName, capture, navController)
                    },
                    onCameraButtonClick = navController::navigateToCameraScreen,
                    onCaptureUploadClick = navController::navigateToLocalUpload,
                    onUserItemClick = navController::navigateToExploreImages,
                    onFindCapturesButtonClick = { navController.navigateToExploreMap() },
                    onRequestLocationPermission = {
                        requestForegroundLocationPermission(
                            activity
                        )
                    },
                    onOpenUrl = { url: String -> openUrl(activity, url) },
                    onNavigateToLocationSettings = { openLocationSettings(activity) },
                    onLeaderboardClick = { navController.navigateToLeaderboard() },
                    onShowSnackbar = onShowSnackbar
                )
                profileScreen(
                    onMySequencesButtonClick = navController::navigateToMySequences,
                    onEditProfileButtonClick = navController::navigateToEditProfile,
                    onOrganizationButtonClick = navController::navigateToOrganizations,
                    onSettingsClick = navController::navigateToSettings,
                    onCaptureClick = { userName: String, capture: Capture ->
                        navigateToCapture(userName, capture, navController)
                    },
                    onProfileClick = navController::onProfileClick,
                    showSnackbarMessage = onShowSnackbarWithMessage,
                )
                // Going home from profile editing restarts through the activity instead of popping
                // this back stack.
                editProfileScreen(
                    onNavigateToHomePage = {
                        restartToHomePage(activity)
                    },
                    onNavigateBack = navController::popBackStack,
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                leaderboardScreen(
                    onUserItemClick = navController::onExploreImagesClick,
                    onListItemClick = navController::navigateToExploreSequence
                )
                cameraScreen(
                    onGoToHomePage = navController::goToHomePage,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                exploreScreen(
                    onExploreItemClick = navController::onExploreCaptureClick,
                    onShowSnackbar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                exploreUserScreen(
                    onExploreUserItemClick = navController::onExploreCaptureClick,
                    onShowSnackbar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                exploreCaptureScreen(
                    onExploreItemClick = navController::onExploreCaptureClick,
                    onShowSnackbar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                localCaptureDetailsScreen(
                    onNavigateBack = navController::onLocalDetailsBack,
                    onEditButtonClick = navController::onLocalCaptureEditButtonClick,
                    onMapClick = navController::onLocalCaptureMapClick,
                    onExploreMapClick = navController::onLocalExploreMapClick,
                    onSaveButtonClick = navController::onLocalCaptureSaveButtonClick,
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                localCaptureDetailsMapScreen(
                    onNavigateBack = navController::onLocalDetailsMapBack,
                    onClusterClick = navController::onLocalDetailsMapClusterClick,
                    onLocationRequested = navController::onLocalDetailsMapLocationRequest
                )
                localCaptureDetailsImageEditScreen(
                    onNavigateBack = navController::onLocalDetailsImageEditBack
                )
                localCapturesUploadScreen(
                    onNavigateBack = navController::onLocalUploadBack,
                    onLocalUploadItemClick = navController::onLocalUploadItemClick,
                    onUploadItemsClick = navController::onUploadItemsClick,
                    onUploadListFinished = navController::onUploadItemsFinished,
                    onShowSnackbar = onShowSnackbarWithMessage
                )
                // onSignOutResult reads user and startDestination, which is why both are keys of
                // the remembered builder.
                settingsScreen(
                    onNavigateBack = navController::onBackPress,
                    onThemeSelected = navController::navigateToTheme,
                    onPrivateAccountClick = navController::onManageBlockedAddressesClick,
                    onRequestAccountInfoClick = navController::onRequestAccountInfoClick,
                    onChangePasswordClick = navController::onChangePasswordClick,
                    onDeleteAccountClick = navController::onDeleteAccountClick,
                    onAboutClick = navController::navigateToAbout,
                    onSignOutResult = {
                        navController.finishOnSignOut(user, startDestination)
                    }
                )
                organizationSelectionScreen(
                    onNavigateBack = navController::onBackPress
                )
                addBlockedAddressScreen(
                    onNavigateBack = navController::onBackPress
                )
                blockedAddressesSelectionScreen(
                    onNavigateBack = navController::onBackPress,
                    onAddBlockedAddressItemClick = navController::onAddBlockedAddressItemClick
                )
                requestAccountInfoScreen(
                    onNavigateBack = navController::onBackPress,
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                // A successful request hands the rest of the password change to the activity
                // rather than to another destination in this graph.
                changePasswordRequestScreen(
                    onNavigateBack = navController::onBackPress,
                    onChangePasswordRequestSuccess = {
                        launchChangePassword(activity)
                    }
                )
                // startDestination is passed as the back-stack entry id, with inclusive set to
                // false.
                changePasswordConfirmationScreen(
                    onNavigateToHomePage = {
                        navController.navigateToHomepage(
                            backStackEntryId = startDestination,
                            inclusive = false
                        )
                    },
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                deleteAccountOverviewScreen(
                    onNavigateBack = navController::onBackPress,
                    onConfirmClick = navController::onConfirmDeleteAccountClick
                )
                // Unlike the settings sign-out, this passes null for both the user and the start
                // destination.
                deleteAccountDetailsScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToRegistrationClick = { navController.finishOnSignOut(null, null) },
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                themeSelectionScreen(
                    onNavigateBack = navController::onBackPress
                )
                authenticationSelectionScreen(
                    onNavigateToLogin = navController::onEmailLoginClick,
                    onNavigateToRegistration = navController::onRegistrationClick,
                    onNavigateToHomepageAsGuest = navController::navigateToHomepage
                )
                // This inline lambda does the same as onShowSnackbarWithMessage: it shows the
                // message with no action.
                emailLoginScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToHomepage = navController::navigateToHomepage,
                    onNavigateToForgotPassword = navController::onForgotPasswordClick,
                    onNavigateToRegister = navController::onRegistrationClick,
                    onShowSnackbar = { message: String -> onShowSnackbar(message, null, null) }
                )
                forgotPasswordScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToEmailApp = { launchResetPassword(activity) }
                )
                registrationScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLogin = navController::onEmailLoginClick,
                    onNavigateToEmailApp = { launchLogin(activity) },
                    onNavigateToHomepage = navController::onRegistrationSuccess
                )
                onboardingScreen(
                    onNavigateToHomePage = navController::navigateToHomepage
                )
            }
        }
    )
}

/**
 * Routes a tapped capture by the kind of preview image it has. Network images open the explore
 * capture screen, file images open local capture details, and captures with no image are ignored.
 */
private fun navigateToCapture(userName: String, capture: Capture, navController: NavHostController) {
    when (val image = capture.previewImage) {
        is Capture.Companion.ImageResource.NetworkBasedImageResource -> {
            // An image id that does not parse as a Long becomes -1. A missing location becomes a
            // default-constructed Mapbox LatLng rather than null, so the call always gets both
            // values.
            navController.navigateToExploreCapture(
                imageId = image.imageId.toLongOrNull() ?: -1L,
                userName = userName,
                captureLatLng = capture.location?.toMapboxLatLng() ?: MapboxLatLng()
            )
        }
        is Capture.Companion.ImageResource.FileBasedImageResource -> navController.navigateToLocalCaptureDetails(captureId = capture.id)
        // A capture without a preview image opens nothing, and the tap is silently dropped.
        Capture.Companion.ImageResource.NoImage -> {
            //no-op
        }
    }
}
