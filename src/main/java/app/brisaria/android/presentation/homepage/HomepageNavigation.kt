/*
 * Registers the homepage destination in the navigation graph and provides a helper that navigates
 * to it with a reset back stack. When the graph is built, homepageScreen reads the current user
 * once and chooses which deep link patterns the destination accepts. Inside the destination it
 * creates the homepage and dialog view models and acts once on email deep link actions. It then
 * tracks the screen view, shows the system UI after a delay and hands all callbacks and view
 * models to HomepageRoute.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navDeepLink
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.network.common.unwrap
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.domain.model.user.UserImpl
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.common.deeplinks.AppActions
import app.brisaria.android.presentation.common.deeplinks.DeepLinkParams
import app.brisaria.android.presentation.common.deeplinks.EMAIL_UPDATE_VERIFY_DEEP_LINK_URI_PATTERNS
import app.brisaria.android.presentation.common.startup.UploadOnAppStartupHandler
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.showSystemUI
import kotlinx.coroutines.delay

const val HOMEPAGE_ROUTE = "homepage_route"

/**
 * The homepage pattern is always registered, for guests and signed-in users alike.
 */
private val DEEP_LINK_URI_PATTERNS = listOf(
    "brisaria://brisaria/homepage"
)

/**
 * popUpTo(0) pops back stack entries before the homepage is added, and launchSingleTop keeps a
 * homepage already on top from being added a second time.
 */
fun NavController.navigateToHomepage() {
    navigate(HOMEPAGE_ROUTE) {
        popUpTo(0)
        launchSingleTop = true
    }
}

fun NavGraphBuilder.homepageScreen(
    onNavigateToLeaderboard: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToProfile: (String) -> Unit,
    onNavigateToCamera: () -> Unit,
    onNavigateToCapture: (sequenceId: String, capture: Capture) -> Unit,
    onNavigateToMap: (imageId: String?, sequenceId: String?, location: LatLng?) -> Unit,
    onNavigateToCommunity: () -> Unit,
    onNavigateToCommunityCard: (newsCard: CommunityNewsCardItem) -> Unit,
    onNavigateToLocalCapturesUpload: () -> Unit,
    onNavigateToLearnMore: () -> Unit,
    onNavigateToAuthenticationSelection: () -> Unit,
    onShowSnackbar: (message: String, actionLabel: String?, action: (() -> Unit)?) -> Unit,
) {
    // This is the fallback user for when no current user can be read, and it is also the reference
    // value for the guest check below.
    val guestUser = UserImpl.constructUser("", "", "", "")
    // The flow's value is read once, when the graph is built, not each time the destination is
    // composed, so the user captured here stays fixed for this graph.
    val user = AuthenticationControllerImpl.currentUserFlow.value.unwrap(guestUser)
    val loggedInUser = user ?: guestUser

    // email update verification deep links are only available outside of a guest session
    val deepLinkUriPatterns: List<String> =
        DEEP_LINK_URI_PATTERNS + if (guestUser == loggedInUser) {
            emptyList()
        } else {
            EMAIL_UPDATE_VERIFY_DEEP_LINK_URI_PATTERNS
        }

    // create deep links from URI patterns
    val deepLinks = deepLinkUriPatterns.map { deepLinkUri ->
        navDeepLink { uriPattern = deepLinkUri }
    }

    composable(
        route = HOMEPAGE_ROUTE,
        deepLinks = deepLinks,
    ) {

        val context = LocalContext.current
        val activity = context.findActivity()
        val application = activity.application

        // The factory runs only when no HomepageViewModel exists yet for this back stack entry, so
        // the user name and id it receives come from the user captured when the graph was built.
        val homepageViewModel = viewModel<HomepageViewModel>(
            factory = HomepageViewModel.Factory(
                application = application,
                userName = loggedInUser.userName,
                userId = loggedInUser.userId,
                uploadOnAppStartupHandler = UploadOnAppStartupHandler,
            )
        )

        // The action is null when the homepage opens without a deep link or the link has no
        // action. Each parameter is URL-decoded separately before it is compared or passed on.
        // The navigation library hands deep link arguments on decoded.
        val deepLinkAction = it.arguments?.getString(DeepLinkParams.ACTION)

        // The deep link verification is handled once per back stack entry, across recreation.
        val deepLinkHandled = rememberSaveable { mutableStateOf(false) }

        // This effect can run again after the composable is recreated, which is why the saveable
        // flag gates the deep link calls. For example, if UPDATE_EMAIL opens the screen,
        // verification runs and the flag becomes true, so a rerun skips it.
        LaunchedEffect(Unit) {
            if (deepLinkAction == AppActions.UPDATE_EMAIL.actionKey) {
                val nonce = it.arguments?.getString(DeepLinkParams.NONCE)
                // the intent is an email update verification intent
                if (!deepLinkHandled.value) homepageViewModel.verifyUpdatedEmail(nonce)
            } else {
                // Unlike the calls it sits beside, this call is not gated by the flag and runs
                // each time the effect runs without an UPDATE_EMAIL action.
                homepageViewModel.checkEmailUpdateSavedIntent()
            }

            if (deepLinkAction == AppActions.VERIFY_EMAIL_DURING_REGISTRATION.actionKey && !deepLinkHandled.value) {
                val nonce = it.arguments?.getString(DeepLinkParams.NONCE)
                val email = it.arguments?.getString(DeepLinkParams.EMAIL)
                // the intent is an email verification intent during registration
                homepageViewModel.confirmEmail(
                    nonce,
                    email,
                )
            }
            // The flag is set even when no action matched, so a later run of this effect skips
            // both deep link branches.
            deepLinkHandled.value = true
        }

        // If the destination leaves composition within the one-second delay, the effect is
        // cancelled and showSystemUI is not called.
        LaunchedEffect(
            Unit,
        ) {
            AnalyticsManager.analytics.trackScreenView(
                activity = activity,
                screenName = ScreenName.HOME,
            )

            // wait a second before showing the system UI
            delay(1_000)
            activity.showSystemUI()
        }

        // The dialog view models share this back stack entry's scope with the homepage view model.
        val automaticUploadDialogViewModel = viewModel<AutomaticUploadDialogViewModel>(
            factory = AutomaticUploadDialogViewModel.Factory(
                application = application,
            ),
        )

        // The guest dialog receives the authentication selection callback so that it can start
        // that navigation.
        val guestDialogViewModel = viewModel<GuestDialogViewModel>(
            factory = GuestDialogViewModel.Factory(
                application = application,
                navigateToAuthenticationSelection = onNavigateToAuthenticationSelection,
            ),
        )

        val deleteCaptureDialogViewModel = viewModel<DeleteCaptureDialogViewModel>(
            factory = DeleteCaptureDialogViewModel.Factory(application = application)
        )

        HomepageRoute(
            onNavigateToLeaderboard = onNavigateToLeaderboard,
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToProfile = onNavigateToProfile,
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
            deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
        )
    }
}
