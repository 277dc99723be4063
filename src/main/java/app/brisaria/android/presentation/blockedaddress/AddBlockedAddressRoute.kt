/*
 * Gets the screen's view model from the nearest view model owner and passes it, with the back
 * callback, to the screen.
 */
package app.brisaria.android.presentation.blockedaddress

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AddBlockedAddressRoute(onNavigateBack: () -> Unit) {
    val viewModel: AddBlockedAddressViewModel = viewModel()
    AddBlockedAddressScreen(viewModel, onNavigateBack)
}
