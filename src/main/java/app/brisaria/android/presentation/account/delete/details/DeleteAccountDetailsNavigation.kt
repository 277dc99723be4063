/*
 * Registers the delete-account confirmation destination and provides navigation to it through one
 * private route string. On display it logs a screen view, gets the delete-account view model
 * scoped to the hosting activity, and passes it with the caller's callbacks to
 * DeleteAccountDetailsRoute.
 */
package app.brisaria.android.presentation.account.delete.details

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
 * Private, so other code reaches this destination only through navigateToDeleteAccountDetails.
 */
private const val DELETE_ACCOUNT_DETAILS_ROUTE = "delete_account_details_route"

fun NavController.navigateToDeleteAccountDetails() {
  this.navigate(DELETE_ACCOUNT_DETAILS_ROUTE)
}

fun NavGraphBuilder.deleteAccountDetailsScreen(
    onNavigateToAuthenticationSelection: () -> Unit,
    onNavigateBack: () -> Unit,
    onShowSnackBar: (String) -> Unit,
) {
  composable(route = DELETE_ACCOUNT_DETAILS_ROUTE) {
    val activity = LocalContext.current.findActivity()
    // With a Unit key, the screen view is tracked once when the destination enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
      AnalyticsManager.analytics.trackScreenView(activity, ScreenName.DELETE_ACCOUNT_CONFIRM)
    }
    // The overview's instance (scoped to the activity), which holds the choice of images.
    val deleteAccountViewModel = viewModel<DeleteAccountViewModel>(activity as ComponentActivity)
    DeleteAccountDetailsRoute(
        onNavigateBack = onNavigateBack,
        onNavigateToAuthenticationSelection = onNavigateToAuthenticationSelection,
        onShowSnackBar = onShowSnackBar,
        deleteAccountViewModel = deleteAccountViewModel,
    )
  }
}
