/*
 * Adds a destination for requesting account information to a navigation graph, plus a
 * NavController extension that opens it, both keyed by one private route string. On entering the
 * destination, a screen view is logged once, and the view model is passed with the callbacks to
 * RequestAccountInfoRoute.
 */
package app.brisaria.android.presentation.account.information

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val REQUEST_ACCOUNT_INFO_ROUTE = "request_account_info_route"

fun NavController.navigateToRequestAccountInfo() {
  this.navigate(REQUEST_ACCOUNT_INFO_ROUTE)
}

fun NavGraphBuilder.requestAccountInfoScreen(
    onNavigateBack: () -> Unit,
    onShowSnackBar: (String) -> Unit
) {
  composable(REQUEST_ACCOUNT_INFO_ROUTE) {
    val context = LocalContext.current
    val activity = context.findActivity()

    // Keyed on Unit, so the view is logged once each time the destination enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
      AnalyticsManager.analytics.trackScreenView(activity, ScreenName.REQUEST_ACCOUNT_INFO)
    }

    val accountInfoViewModel: AccountInformationViewModel = viewModel()
    RequestAccountInfoRoute(
        onNavigateBack = onNavigateBack,
        accountInformationViewModel = accountInfoViewModel,
        onShowSnackBar = onShowSnackBar)
  }
}
