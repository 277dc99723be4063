/*
 * Passes the view model and back callback straight to the organization selection screen.
 */
package app.brisaria.android.presentation.organization

import androidx.compose.runtime.Composable

@Composable
fun OrganizationSelectionRoute(
    organizationViewModel: OrganizationsViewModel,
    onNavigateBack: () -> Unit
) {
    OrganizationSelectionScreen(organizationViewModel, onNavigateBack)
}
