/*
 * Registers the blocked-address selection destination under one private route string. It also
 * provides a NavController extension that navigates to that same string, so both depend on the
 * shared constant.
 */
package app.brisaria.android.presentation.blockedaddress

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

private const val BLOCKED_ADDRESSES_SELECTION_ROUTE = "blocked_addresses_selection_route"

fun NavController.navigateToBlockedAddressesSelection() {
    this.navigate(BLOCKED_ADDRESSES_SELECTION_ROUTE)
}

fun NavGraphBuilder.blockedAddressesSelectionScreen(
    onAddBlockedAddressItemClick: () -> Unit,
    onNavigateBack: () -> Unit
) {
    composable(
        route = BLOCKED_ADDRESSES_SELECTION_ROUTE
    ) {
        val activity = LocalContext.current.findActivity()
        // Keying on Unit logs the screen view once each time the destination enters composition,
        // not on every recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.BLOCKED_ADDRESS_LIST)
        }
        BlockedAddressesSelectionRoute(
            onNavigateToAddBlockedAddress = onAddBlockedAddressItemClick,
            onNavigateBack = onNavigateBack
        )
    }
}
