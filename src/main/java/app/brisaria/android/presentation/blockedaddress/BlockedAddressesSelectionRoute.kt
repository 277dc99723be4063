/*
 * Gets the BlockedAddressesListViewModel from the nearest ViewModelStoreOwner and passes it, with
 * the two navigation callbacks, to BlockedAddressesListScreen.
 */
package app.brisaria.android.presentation.blockedaddress

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun BlockedAddressesSelectionRoute(
    onNavigateToAddBlockedAddress: () -> Unit,
    onNavigateBack: () -> Unit
) {
    val viewModel: BlockedAddressesListViewModel = viewModel()

    BlockedAddressesListScreen(
        viewModel = viewModel,
        navigateToAddAddress = onNavigateToAddBlockedAddress,
        onBackPressed = onNavigateBack
    )
}
