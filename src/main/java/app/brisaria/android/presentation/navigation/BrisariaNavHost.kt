/*
 * Builds the app's Compose navigation graph, registering the screen destinations and wiring each
 * one's callbacks to navigation calls on one NavHostController, to actions on the host activity
 * (opening links, the email app and location settings) or to a shared snackbar callback.
 * BrisariaNavHost looks up the activity from the composition, remembers the derived callbacks, and
 * gives NavHost a remembered builder lambda, so the graph is rebuilt only when one of that
 * lambda's keys changes. Enter and exit transitions are both turned off. navigateToCapture is
 * shared by the homepage and profile destinations and picks a target screen from where a capture's
 * preview image comes from.
 */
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
import app.brisaria.android.common.device.phone.openEmail
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.presentation.account.delete.overview.navigateToDeleteAccountOverview
import app.brisaria.android.presentation.account.information.navigateToRequestAccountInfo
import app.brisaria.android.presentation.account.password.navigateToChangePasswordScreen
import app.brisaria.android.presentation.authentication.entry.navigateToAuthenticationSelection
import app.brisaria.android.presentation.blockedaddress.navigateToBlockedAddressesSelection
import app.brisaria.android.presentation.explore.navigateToExplore
import app.brisaria.android.presentation.homepage.navigateToHomepage
import app.brisaria.android.presentation.leaderboard.navigateToLeaderboard
import app.brisaria.android.presentation.organization.navigateToOrganizationSelection
import app.brisaria.android.presentation.profile.edit.navigateToEditProfile
import app.brisaria.android.presentation.profile.navigateToMyProfile
import app.brisaria.android.presentation.settings.compose.navigateToSettings
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel
import app.brisaria.android.presentation.theme.navigateToThemeSelection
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
import app.brisaria.android.presentation.capture.uploads.localCapturesUploadScreen
import app.brisaria.android.presentation.capture.uploads.navigateToLocalCapturesUpload
import app.brisaria.android.presentation.capture.uploads.onLocalUploadItemClick
import app.brisaria.android.presentation.capture.uploads.onUploadItemsClick
import app.brisaria.android.presentation.capture.uploads.onUploadItemsFinished
import app.brisaria.android.presentation.capture.localCaptureDetailsScreen
import app.brisaria.android.presentation.capture.navigateToLocalCaptureDetails
import app.brisaria.android.presentation.capture.onLocalCaptureEditButtonClick
import app.brisaria.android.presentation.capture.onLocalCaptureMapClick
import app.brisaria.android.presentation.capture.onLocalCaptureSaveButtonClick
import app.brisaria.android.presentation.capture.edit.localCaptureDetailsImageEditScreen
import app.brisaria.android.presentation.capture.map.localCaptureDetailsMapScreen
import app.brisaria.android.presentation.capture.map.onLocalDetailsMapClusterClick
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

/**
 * Hosts the navigation graph. onShowSnackbar takes a message plus an optional String and an
 * optional callback; most screens get a message-only wrapper that passes null for both.
 * startDestination is used by NavHost and by the back action of the password-change confirmation.
 * user is used only as a key of the remembered builder, so a change of user rebuilds the graph.
 */
@Composable
fun BrisariaNavHost(
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier,
    startDestination: String,
    user: User?,
    navController: NavHostController,
) {
    // The activity is resolved once per composition and is then the receiver for the URL, email
    // and password-related launches below. It is also a key of the remembered lambdas, so those
    // lambdas are recreated only if the context yields a different activity.
    val activity = LocalContext.current.findActivity()
    // Remembering this lambda keeps one instance across recompositions. A fresh lambda on each
    // recomposition would change a key of the remembered builder below and force NavHost to
    // rebuild the whole graph.
    val navigateToLocationSettings = remember(activity) {
        { openLocationSettings(activity) }
    }
    // Adapts the three-argument snackbar callback to the single-message form most screens expect.
    // For example, a call with "Saved" becomes onShowSnackbar("Saved", null, null). It is keyed on
    // onShowSnackbar, so it only changes when the caller passes a new callback.
    val onShowSnackbarWithMessage = remember(onShowSnackbar) {
        { message: String -> onShowSnackbar(message, null, null) }
    }
    // The builder lambda is remembered under seven keys: the controller, the activity, both
    // snackbar callbacks, the location-settings lambda, the user and the start destination. If any
    // key changes, a new builder is produced and the graph is registered again; otherwise
    // recompositions reuse the existing graph.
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
                // The homepage mixes in-graph navigation with activity launches. The map callback
                // ignores all three of its arguments and opens explore. A community card with a
                // null url opens nothing. Taps on captures go through navigateToCapture.
                homepageScreen(
                    onNavigateToLeaderboard = { navController.navigateToLeaderboard() },
                    onNavigateToSettings = { navController.navigateToSettings() },
                    onNavigateToProfile = navController::navigateToMyProfile,
                    onNavigateToCamera = navController::navigateToCameraScreen,
                    onNavigateToCapture = { userName: String, capture: Capture ->
                        navigateToCapture(userName, capture, navController)
                    },
                    onNavigateToMap = { _, _, _ -> navController.navigateToExplore() },
                    onNavigateToCommunity = { activity.openUrl(SettingsViewModel.FORUM_URL) },
                    onNavigateToCommunityCard = { card -> card.url?.let { url -> activity.openUrl(url) } },
                    onNavigateToLocalCapturesUpload = navController::navigateToLocalCapturesUpload,
                    onNavigateToLearnMore = OpenForumPostAction(activity),
                    onNavigateToAuthenticationSelection = navController::navigateToAuthenticationSelection,
                    onShowSnackbar = onShowSnackbar
                )
                // The profile shares its capture-tap handling with the homepage through
                // navigateToCapture. Its back action goes through onBackPress, and its map action
                // is a NavigateToExploreUserAction built on the same controller.
                profileScreen(
                    onNavigateToSettings = { navController.navigateToSettings() },
                    onNavigateToEditProfile = navController::navigateToEditProfile,
                    onNavigateToCamera = navController::navigateToCameraScreen,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToCapture = { userName: String, capture: Capture ->
                        navigateToCapture(userName, capture, navController)
                    },
                    onNavigateToMap = NavigateToExploreUserAction(navController),
                    onShowSnackBar = onShowSnackbarWithMessage
                )
                // Back here pops the back stack directly rather than going through onBackPress as
                // most other destinations do.
                editProfileScreen(
                    onNavigateToEmailApp = activity::openEmail,
                    onNavigateBack = navController::popBackStack,
                    onShowSnackBar = onShowSnackbarWithMessage
                )
                // Selecting a profile on the leaderboard is routed through onExploreImagesClick on
                // the controller.
                leaderboardScreen(
                    onNavigateToProfile = navController::onExploreImagesClick,
                    onNavigateBack = navController::onBackPress
                )
                // The camera's location-settings callback is the same remembered lambda that the
                // explore destinations receive.
                cameraScreen(
                    onGoToHomePage = navController::goToHomePage,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                // The three explore destinations receive an identical set of callbacks, so a
                // change to one of these callbacks usually has to be repeated for the other two.
                exploreScreen(
                    onNavigateToUser = navController::onExploreCaptureClick,
                    onShowSnackBar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                exploreUserScreen(
                    onNavigateToUser = navController::onExploreCaptureClick,
                    onShowSnackBar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                exploreCaptureScreen(
                    onNavigateToUser = navController::onExploreCaptureClick,
                    onShowSnackBar = onShowSnackbarWithMessage,
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLocationSettings = navigateToLocationSettings
                )
                // The upload list's callbacks are all controller extensions imported from the
                // uploads package, including separate handlers for tapping one item, starting the
                // upload and the list finishing.
                localCapturesUploadScreen(
                    onNavigateBack = navController::onLocalUploadBack,
                    onLocalUploadItemClick = navController::onLocalUploadItemClick,
                    onUploadItemsClick = navController::onUploadItemsClick,
                    onUploadListFinished = navController::onUploadItemsFinished,
                    onShowSnackbar = onShowSnackbarWithMessage
                )
                // Local capture details can branch to image editing, its map, a save step or
                // authentication selection. Its snackbar callback takes only a message.
                localCaptureDetailsScreen(
                    onNavigateBack = navController::onLocalDetailsBack,
                    onEditButtonClick = navController::onLocalCaptureEditButtonClick,
                    onMapClick = navController::onLocalCaptureMapClick,
                    onSaveButtonClick = navController::onLocalCaptureSaveButtonClick,
                    onNavigateToAuthenticationSelection = navController::navigateToAuthenticationSelection,
                    showSnackbarMessage = onShowSnackbarWithMessage
                )
                // The map screen for local capture details has its own back handler and a handler
                // for cluster taps.
                localCaptureDetailsMapScreen(
                    onNavigateBack = navController::onLocalDetailsMapBack,
                    onClusterClick = navController::onLocalDetailsMapClusterClick,
                    onNavigateToAuthenticationSelection = navController::navigateToAuthenticationSelection
                )
                // Image editing for a local capture wires only a back handler.
                localCaptureDetailsImageEditScreen(
                    onNavigateBack = navController::onLocalDetailsImageEditBack
                )
                // Settings fans out to the theme, blocked-address, organization,
                // account-information, password and delete-account destinations. A sign-out result
                // sends the user to authentication selection.
                settingsScreen(
                    onNavigateBack = navController::onBackPress,
                    onThemeSelected = navController::navigateToThemeSelection,
                    onPrivateAccountClick = navController::navigateToBlockedAddressesSelection,
                    onOrganizationsClick = navController::navigateToOrganizationSelection,
                    onRequestAccountInfoClick = navController::navigateToRequestAccountInfo,
                    onChangePasswordClick = navController::navigateToChangePasswordScreen,
                    onDeleteAccountClick = navController::navigateToDeleteAccountOverview,
                    onSignOutResult = navController::navigateToAuthenticationSelection
                )
                organizationSelectionScreen(
                    onNavigateBack = navController::onBackPress
                )
                addBlockedAddressScreen(
                    onNavigateBack = navController::onBackPress
                )
                // Adding a blocked address is reached from this list through
                // onAddBlockedAddressItemClick, and the add screen is registered just above.
                blockedAddressesSelectionScreen(
                    onNavigateBack = navController::onBackPress,
                    onAddBlockedAddressItemClick = navController::onAddBlockedAddressItemClick
                )
                // Requesting account information reports its outcome through the message-only
                // snackbar wrapper.
                requestAccountInfoScreen(
                    onNavigateBack = navController::onBackPress,
                    onShowSnackBar = onShowSnackbarWithMessage
                )
                // A successful request hands the rest of the password change to the email app
                // rather than to another destination in this graph.
                changePasswordRequestScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToEmailApp = {
                        launchChangePassword(activity)
                    }
                )
                // Back from the confirmation opens the settings above the start destination.
                changePasswordConfirmationScreen(
                    onNavigateBack = NavigateToSettingsAction(navController, startDestination),
                    onShowSnackBar = onShowSnackbarWithMessage
                )
                // Deleting an account takes two steps. The overview forwards to the details screen
                // through onConfirmDeleteAccountClick, and the details screen can then send the
                // user to authentication selection.
                deleteAccountOverviewScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToDetails = navController::onConfirmDeleteAccountClick
                )
                deleteAccountDetailsScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToAuthenticationSelection = navController::navigateToAuthenticationSelection,
                    onShowSnackBar = onShowSnackbarWithMessage
                )
                themeSelectionScreen(
                    onNavigateBack = navController::onBackPress
                )
                // Authentication selection leads to email login, to registration, or straight to
                // the homepage as a guest.
                authenticationSelectionScreen(
                    onNavigateToLogin = navController::onEmailLoginClick,
                    onNavigateToRegistration = navController::onRegistrationClick,
                    onNavigateToHomepageAsGuest = navController::navigateToHomepage
                )
                // This screen builds its own message-only snackbar wrapper inline instead of
                // reusing onShowSnackbarWithMessage. Because the wrapper is created inside the
                // remembered builder, it is recreated only when the builder is.
                emailLoginScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToHomepage = navController::navigateToHomepage,
                    onNavigateToForgotPassword = navController::onForgotPasswordClick,
                    onNavigateToRegister = navController::onRegistrationClick,
                    onShowSnackbar = { message: String -> onShowSnackbar(message, null, null) }
                )
                // A successful reset request hands off to the email app through
                // launchResetPassword rather than navigating within the graph.
                forgotPasswordScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToEmailApp = { launchResetPassword(activity) }
                )
                // Registration can switch to login, open the email app through launchLogin, or
                // finish through onRegistrationSuccess on the controller.
                registrationScreen(
                    onNavigateBack = navController::onBackPress,
                    onNavigateToLogin = navController::onEmailLoginClick,
                    onNavigateToEmailApp = { launchLogin(activity) },
                    onNavigateToHomepage = navController::onRegistrationSuccess
                )
                // Onboarding wires only a back handler.
                onboardingScreen(
                    onNavigateBack = navController::onBackPress
                )
            }
        }
    )
}

/**
 * Picks a destination from the type of capture.previewImage. A network image opens the explore
 * capture screen, a file image opens local capture details for capture.id, and NoImage leaves
 * navigation unchanged.
 */
private fun navigateToCapture(userName: String, capture: Capture, navController: NavHostController) {
    when (val image = capture.previewImage) {
        is Capture.Companion.ImageResource.NetworkBasedImageResource -> {
            // imageId is a String and is parsed here. For example, "42" becomes 42L, while a
            // non-numeric id such as "abc" becomes -1L. A capture with no location is passed a
            // default-constructed Mapbox LatLng, so the explore screen receives a location in
            // every case.
            navController.navigateToExploreCapture(
                imageId = image.imageId.toLongOrNull() ?: -1L,
                userName = userName,
                location = capture.location?.toMapboxLatLng() ?: MapboxLatLng()
            )
        }
        is Capture.Companion.ImageResource.FileBasedImageResource -> navController.navigateToLocalCaptureDetails(captureId = capture.id)
        // When the capture has no preview image, the tap is ignored and no navigation happens.
        Capture.Companion.ImageResource.NoImage -> {
            //no-op
        }
    }
}
