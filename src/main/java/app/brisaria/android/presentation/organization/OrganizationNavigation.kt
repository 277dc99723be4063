/*
 * Registers the organization selection destination and adds a NavController extension to open it.
 * On entry the destination logs one screen view, gets an OrganizationsViewModel and passes it with
 * the back callback to the route.
 */
package app.brisaria.android.presentation.organization

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity

/**
 * Shared by navigate and composable, so both always use the same string.
 */
private const val ORGANIZATION_SELECTION_ROUTE = "organization_selection_route"

fun NavController.navigateToOrganizationSelection() {
    navigate(ORGANIZATION_SELECTION_ROUTE)
}

fun NavGraphBuilder.organizationSelectionScreen(
    onNavigateBack: () -> Unit
) {
    composable(route = ORGANIZATION_SELECTION_ROUTE) {
        val activity = LocalContext.current.findActivity()

        // The Unit key runs tracking once when the destination enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(
                activity,
                ScreenName.ORGANIZATION
            )
        }

        val organizationViewModel: OrganizationsViewModel = viewModel()
        OrganizationSelectionRoute(
            organizationViewModel = organizationViewModel,
            onNavigateBack = onNavigateBack
        )
    }
}
