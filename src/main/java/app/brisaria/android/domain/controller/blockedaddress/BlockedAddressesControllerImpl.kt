/*
 * Keeps blocked addresses as a JSON array in the default shared preferences and mirrors them in a
 * state flow. Add and remove each read the stored list, build a new array, write it back, and only
 * then publish it to the flow. Range checks read only the flow, so they find nothing until the
 * background load started in init has filled it.
 */
package app.brisaria.android.domain.controller.blockedaddress

import android.app.Application
import android.content.SharedPreferences
import android.location.Location

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.edit
import androidx.preference.PreferenceManager

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress
import app.brisaria.android.domain.model.blockedaddress.BlockedAddressImpl
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.BrisariaApplication.Companion.applicationScope

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@StabilityInferred(parameters = 0)
object BlockedAddressesControllerImpl : BlockedAddressesController {
    /**
     * Read once, when this object is first accessed; every preferences lookup uses it.
     */
    private val application: Application = BrisariaApplication.application

    private val gson = Gson()

    private val TAG = BlockedAddressesControllerImpl::class.java.simpleName

    internal val _blockedAddresses =
        MutableStateFlow<Array<BlockedAddress>>(emptyArray())

    override val blockedAddresses: StateFlow<Array<BlockedAddress>> =
        _blockedAddresses.asStateFlow()

    private fun getPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(application)
    }

    // Actions
    override fun removeBlockedAddress(address: BlockedAddress) {
        BrisariaLogger.d(TAG, "Blocked address removed")
        val prefs = getPreferences()
        // Rebuilds from storage, not from the flow, and drops every entry whose key, name,
        // latitude and longitude all match, so duplicates go too.
        val newList =
            readFromPrefs().filter {
                !(it.key == address.key && it.name == address.name && it.latitude == address.latitude && it.longitude == address.longitude)
            }.toTypedArray()
        prefs.edit {
            putString(BLOCKED_ADDRESSES_KEY, gson.toJson(newList))
        }
        // Preferences are written first, then the flow is updated on the caller's thread.
        _blockedAddresses.value = newList
    }

    override fun isInBlockedRange(location: Location): Boolean {
        // True when any blocked address is strictly under 100 meters away, so 99 m counts and 100
        // m does not; the copy keeps the input's other fields but takes the blocked coordinates.
        return blockedAddresses.value.any {
            val goal =
                Location(location).also { addr ->
                    addr.longitude = it.longitude

                    addr.latitude = it.latitude
                }
            // 100 meters hardcoded
            location.distanceTo(goal) < DEFAULT_BLOCKED_AREA_IN_METERS
        }
    }

    override fun addBlockedAddress(address: BlockedAddress) {
        BrisariaLogger.d(TAG, "Blocked address added")
        val prefs = getPreferences()
        val currentAddresses = readFromPrefs()
        // A match, judged by BlockedAddress equality, returns without writing storage or touching
        // the flow.
        if (currentAddresses.contains(address)) {
            return
        }
        // With two stored addresses, indices 0 and 1 are copied and index 2 gets the added one.
        val newList =
            Array(currentAddresses.size + 1) {
                if (it < currentAddresses.size) currentAddresses[it] else address
            }
        prefs.edit {
            putString(BLOCKED_ADDRESSES_KEY, gson.toJson(newList))
        }
        _blockedAddresses.value = newList
    }

    // Internal functions
    private fun readFromPrefs(): Array<BlockedAddress> =
        gson.fromJson(
            getPreferences().getString(BLOCKED_ADDRESSES_KEY, "[]"),
            Array<BlockedAddressImpl>::class.java,
        )
            .toSet().toTypedArray()

    // Initializer
    init {
        val initial = _blockedAddresses.value
        applicationScope.launch(Dispatchers.IO) {
            // Replaces the flow only if it still holds the initial empty array, so a value already
            // published by add or remove is not overwritten by this later read.
            _blockedAddresses.compareAndSet(initial, readFromPrefs())
        }
    }
    // Constants
    private const val BLOCKED_ADDRESSES_KEY = "blocked_addresses_key"

    const val DEFAULT_BLOCKED_AREA_IN_METERS = 100
}
