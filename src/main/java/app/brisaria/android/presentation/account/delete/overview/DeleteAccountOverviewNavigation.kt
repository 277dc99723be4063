/*
 * Registers the delete-account overview destination in a navigation graph and lets a NavController
 * open it by route. When composed, the destination logs one screen view, takes the view model from
 * the hosting activity, and hands it with both navigation callbacks to the route composable.
 */
package app.brisaria.android.presentation.account.delete.overview

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel
import app.brisaria.android.presentation.findActivity

/**
 * Both the navigate call and the composable registration use this string, so they must stay equal
 * for navigation to resolve.
 */
private const val DELETE_ACCOUNT_OVERVIEW_ROUTE = "delete_account_overview_route"

fun NavController.navigateToDeleteAccountOverview() {
    this.navigate(DELETE_ACCOUNT_OVERVIEW_ROUTE)
}

fun NavGraphBuilder.deleteAccountOverviewScreen(
    onNavigateToDetails: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    composable(route = DELETE_ACCOUNT_OVERVIEW_ROUTE) {
        val context = LocalContext.current
        val activity = context.findActivity()
        // Keyed on Unit, so the screen view is tracked once per entry into composition rather than
        // on every recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.DELETE_ACCOUNT_INTRO)
        }
        // Scoped to the activity, so the details destination reads the choice of images made here.
        val deleteAccountViewModel: DeleteAccountViewModel = viewModel(activity as ComponentActivity)
        DeleteAccountOverviewRoute(
            onNavigateToDetails = onNavigateToDetails,
            onNavigateBack = onNavigateBack,
            deleteAccountViewModel = deleteAccountViewModel,
        )
    }
}
