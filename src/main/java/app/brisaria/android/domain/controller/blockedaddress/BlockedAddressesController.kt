/*
 * Declares a blocked-address store: a state flow holding the current addresses, add and remove
 * operations, and a check for whether a location falls inside a blocked area.
 */
package app.brisaria.android.domain.controller.blockedaddress

import android.location.Location

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress

import kotlinx.coroutines.flow.StateFlow

interface BlockedAddressesController : ParentController {
    val blockedAddresses: StateFlow<Array<BlockedAddress>>
    fun removeBlockedAddress(address: BlockedAddress)
    fun isInBlockedRange(location: Location): Boolean
    fun addBlockedAddress(address: BlockedAddress)
}
