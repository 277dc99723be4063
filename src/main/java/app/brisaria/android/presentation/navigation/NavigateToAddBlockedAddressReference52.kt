/*
 * Extension for a click handler that opens the add-blocked-address screen on the receiving
 * controller.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController
import app.brisaria.android.presentation.blockedaddress.navigateToAddBlockedAddress

fun NavController.onAddBlockedAddressItemClick() {
    navigateToAddBlockedAddress()
}
