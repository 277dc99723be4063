/*
 * Passes the caller's view model and both callbacks to the overview screen under the screen's
 * parameter names, holding no state of its own.
 */
package app.brisaria.android.presentation.account.delete.overview

import androidx.compose.runtime.Composable

import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel

@Composable
fun DeleteAccountOverviewRoute(
    onNavigateToDetails: () -> Unit,
    onNavigateBack: () -> Unit,
    deleteAccountViewModel: DeleteAccountViewModel,
) {
    DeleteAccountOverviewScreen(
        viewModel = deleteAccountViewModel,
        navigateToDetails = onNavigateToDetails,
        onBackPressed = onNavigateBack,
    )
}
