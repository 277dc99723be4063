/*
 * Adds the email login destination to a navigation graph and gives a NavController extension that
 * opens it. The current user is read once, when the graph is built, to decide whether email
 * verification deep links are attached to the destination. Inside the destination, the login view
 * model is built from the activity's application and the homepage callback. Any deep link action
 * runs once per back stack entry, a screen view is logged, and the view model and callbacks go to
 * EmailLoginRoute.
 */
package app.brisaria.android.presentation.authentication.login

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navDeepLink
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.common.deeplinks.AppActions
import app.brisaria.android.presentation.common.deeplinks.DeepLinkParams
import app.brisaria.android.presentation.common.deeplinks.EMAIL_UPDATE_VERIFY_DEEP_LINK_URI_PATTERNS

/**
 * navigateToEmailLogin and the composable registration both use this route, so they must stay
 * equal.
 */
private const val EMAIL_LOGIN_ROUTE = "email_login_route"

fun NavController.navigateToEmailLogin() = navigate(EMAIL_LOGIN_ROUTE)

fun NavGraphBuilder.emailLoginScreen(
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onNavigateToHomepage: () -> Unit,
    onNavigateBack: () -> Unit,
    onShowSnackbar: (message: String) -> Unit,
) {
    // Email verification deep links are only registered while no user is logged in
    val loggedInUserResource = AuthenticationControllerImpl.currentUserFlow.value
    // The check runs once per graph build, not per navigation. Any resource other than Ready with
    // null data gives an empty list.
    val deepLinkUris =
        if (loggedInUserResource is Resource.Ready && loggedInUserResource.data == null) {
            EMAIL_UPDATE_VERIFY_DEEP_LINK_URI_PATTERNS
        } else {
            emptyList()
        }

    composable(
        route = EMAIL_LOGIN_ROUTE,
        deepLinks = deepLinkUris.map { uri -> navDeepLink { uriPattern = uri } }
    ) { navBackStackEntry ->
        val localContext = LocalContext.current
        // The factory below needs the application, so the activity is looked up from the
        // composition's context.
        val activity = localContext.findActivity()
        // The factory is only used when no model exists yet for this entry's view model store.
        val viewModel: LoginViewModel = viewModel(
            factory = LoginViewModel.Factory(
                activity.application,
                onNavigateToHomepage
            )
        )

        // The navigation library hands deep link arguments on decoded. A missing action stays null
        // and matches neither branch below, so plain navigation triggers no verification.
        val action = navBackStackEntry.arguments?.getString(DeepLinkParams.ACTION)
        // The deep link action is handled once per back stack entry, not on each recomposition.
        var deepLinkHandled by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            if (deepLinkHandled) return@LaunchedEffect
            // The flag is set before the calls and is saved across recreation, so re-entering
            // composition does not send the nonce again.
            deepLinkHandled = true
            if (action == AppActions.UPDATE_EMAIL.actionKey) {
                // A missing nonce is passed on as null.
                val nonce = navBackStackEntry.arguments?.getString(DeepLinkParams.NONCE)
                viewModel.verifyUpdatedEmail(nonce)
            }

            if (action == AppActions.VERIFY_EMAIL_DURING_REGISTRATION.actionKey){
                val nonce = navBackStackEntry.arguments?.getString(DeepLinkParams.NONCE)
                val loginEmail = navBackStackEntry.arguments?.getString(DeepLinkParams.EMAIL)
                // The nonce and email come straight from the link's arguments and may each be
                // null.
                viewModel.confirmEmail(nonce,loginEmail)
            }
        }
        val localActivity = LocalContext.current.findActivity()
        // This effect has no saved flag, so the screen view is logged again each time the
        // destination re-enters composition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(
                localActivity,
                ScreenName.LOGIN
            )
        }
        EmailLoginRoute(
            onNavigateToRegister = onNavigateToRegister,
            onNavigateToForgotPassword = onNavigateToForgotPassword,
            onNavigateBack = onNavigateBack,
            emailLoginViewModel = viewModel,
            onShowSnackbar = onShowSnackbar
        )
    }
}
