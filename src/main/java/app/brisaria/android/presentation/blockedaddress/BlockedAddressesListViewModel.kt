/*
 * Backs the list of blocked addresses and its two-step delete. The list comes directly from the
 * shared controller, and the screen confirms removals through it. An address is first marked in
 * addressToDelete. The mark is then either committed through the controller or dropped, and both
 * paths reset it to null.
 */
package app.brisaria.android.presentation.blockedaddress

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesController
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress
import app.brisaria.android.domain.model.map.MapStyle
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class BlockedAddressesListViewModel(application: Application) :
  AndroidViewModel(application) {
  private val blockedAddressesController: BlockedAddressesController = BlockedAddressesControllerImpl
  private val mapController: MapController = MapControllerFactory.mapController

  val addressToDelete: StateFlow<BlockedAddress?> = MutableStateFlow(null)
  /**
   * This is the controller's own flow, so removals made in deleteMarked appear here without extra
   * work.
   */
  val blockedAddresses = blockedAddressesController.blockedAddresses
  val mapStyle: MapStyle get() = mapController.currentMapStyle.value

  /**
   * Mark address that user has requested an action on [addressToDelete]
   *
   * @param address the address to be marked.
   */
  fun markForDeletion(address: BlockedAddress) {
    // The mark stays set until deleteMarked or cancelDeletion resets it to null.
    viewModelScope.launch {
      addressToDelete.asMutable().emit(address)
    }
  }

  /**
   * Commit deleting the marked address [addressToDelete].
   */
  fun deleteMarked() {
    // With nothing marked, the controller is not called, but the mark is still reset below.
    addressToDelete.value?.let { blockedAddressesController.removeBlockedAddress(it) }

    viewModelScope.launch {
      addressToDelete.asMutable().emit(null)
    }
  }

  /**
   * Cancel deleting the marked address [addressToDelete].
   */
  fun cancelDeletion() {
    viewModelScope.launch {
      addressToDelete.asMutable().emit(null)
    }
  }
}
