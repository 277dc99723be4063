/*
 * Registers the two destinations of a password change flow: a request screen reached by route, and
 * a confirmation screen reachable by route or by an incoming deep link. The request screen opens
 * through navigateToChangePasswordScreen, while the confirmation screen reads a nonce and an email
 * from the link and hands them to its view model before drawing. Callers add both destinations to
 * a graph and supply the back, snackbar and email app callbacks.
 */
package app.brisaria.android.presentation.account.password

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navDeepLink
import androidx.navigation.compose.composable
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeRoute
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeViewModel
import app.brisaria.android.presentation.account.password.request.RequestPasswordChangeRoute
import app.brisaria.android.presentation.account.password.request.RequestPasswordChangeViewModel
import app.brisaria.android.presentation.common.deeplinks.DeepLinkParams

private const val CHANGE_PASSWORD_REQUEST_ROUTE = "change_password_request_route"
private const val CHANGE_PASSWORD_CONFIRMATION_ROUTE = "change_password_confirmation_route"
/**
 * Six patterns cover http and https with three host forms each; all share one path and query, so
 * any match fills the same two arguments.
 */
private val DEEP_LINK_URI_PATTERNS = listOf(
    "http://www.brisaria.com/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "http://brisaria.com/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "http://brisaria/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "https://www.brisaria.com/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "https://brisaria.com/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}",
    "https://brisaria/app/reset_password?nonce={${DeepLinkParams.NONCE}}&email={${DeepLinkParams.EMAIL}}"
)

/**
 * The route takes no arguments, so the request screen opens with no nonce or email.
 */
fun NavController.navigateToChangePasswordScreen() {
    navigate(CHANGE_PASSWORD_REQUEST_ROUTE)
}

fun NavGraphBuilder.changePasswordConfirmationScreen(
    onNavigateBack: () -> Unit, onShowSnackBar: (String) -> Unit
) {
    // Builds one deep link entry per pattern, so the confirmation destination answers to all six.
    val deepLinkUriPatterns = DEEP_LINK_URI_PATTERNS.map { deepLinkPattern ->
        navDeepLink { uriPattern = deepLinkPattern }
    }

    composable(
        route = CHANGE_PASSWORD_CONFIRMATION_ROUTE, deepLinks = deepLinkUriPatterns
    ) { navBackStack ->
        val confirmPasswordChangeViewModel = viewModel<ConfirmPasswordChangeViewModel>()

        // Navigation has already decoded the deep link arguments, so they are used as given.
        val nonce = navBackStack.arguments?.getString(DeepLinkParams.NONCE)
        // When the screen is opened by its plain route, neither key is present, so both values are
        // null.
        val email = navBackStack.arguments?.getString(DeepLinkParams.EMAIL)

        // Only start the reset flow when opened from a deep link carrying both parameters
        if (nonce != null && email != null) {
            confirmPasswordChangeViewModel.initiateResetFlow(nonce, email)
        }

        ConfirmPasswordChangeRoute(
            onNavigationBack = onNavigateBack,
            viewModel = confirmPasswordChangeViewModel,
            onShowSnackBar = onShowSnackBar
        )
    }
}

fun NavGraphBuilder.changePasswordRequestScreen(
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit,
) {
    composable(route = CHANGE_PASSWORD_REQUEST_ROUTE) {
        // viewModel() here is scoped to this back stack entry, so the instance is kept while the
        // entry stays on the stack.
        val requestPasswordChangeViewModel = viewModel<RequestPasswordChangeViewModel>()
        RequestPasswordChangeRoute(
            onNavigateBack = onNavigateBack,
            requestPasswordChangeViewModel = requestPasswordChangeViewModel,
            onNavigateToEmailApp = onNavigateToEmailApp
        )
    }
}
