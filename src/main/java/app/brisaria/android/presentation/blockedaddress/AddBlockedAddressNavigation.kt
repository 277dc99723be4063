/*
 * Adds the destination for adding a blocked address to a navigation graph and exposes a call that
 * navigates to it. Both share one private route string, so navigation works only after
 * addBlockedAddressScreen has registered the destination. The destination logs a screen view, then
 * shows the route with the back callback.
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

private const val ADD_BLOCKED_ADDRESS_ROUTE = "add_blocked_address_route"

fun NavController.navigateToAddBlockedAddress() = navigate(ADD_BLOCKED_ADDRESS_ROUTE)

fun NavGraphBuilder.addBlockedAddressScreen(onNavigateBack: () -> Unit) {
    composable(ADD_BLOCKED_ADDRESS_ROUTE) {
        val activity = LocalContext.current.findActivity()
        // The Unit key makes the screen view log once each time this destination enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(
                activity, ScreenName.BLOCKED_ADDRESS_ADD
            )
        }
        AddBlockedAddressRoute(onNavigateBack = onNavigateBack)
    }
}
