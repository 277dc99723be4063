/*
 * Backs the screen for adding a blocked address: it turns typed text into a debounced location
 * search, shows only address results and holds the address the user picks. Each search runs as one
 * job in viewModelScope, and a newer query or clearState cancels it. Results and the selected
 * address are published through two StateFlows, where null means nothing to show. Saving hands the
 * address straight to the shared blocked-address controller.
 */
package app.brisaria.android.presentation.blockedaddress

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesController
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.controller.location.LocationSearchControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.domain.model.map.MapStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class AddBlockedAddressViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * Handle to the pending or running search; each new query cancels it, so only the latest token's
   * results reach searchedLocations.
   */
  private var searchJob: Job? = null

  private val locationSearchController = LocationSearchControllerImpl()
  private val blockedAddressesController: BlockedAddressesController = BlockedAddressesControllerImpl
  private val mapController: MapController = MapControllerFactory.mapController

  val blockedAddress: StateFlow<BlockedAddress?> = MutableStateFlow(null)
  /**
   * Read from the map controller on each access, so callers get the style current at that moment
   * rather than a stream of changes.
   */
  val mapStyle: MapStyle get() = mapController.currentMapStyle.value
  /**
   * Null means no results to show, which differs from an empty list returned by a search with no
   * address matches.
   */
  val searchedLocations: StateFlow<List<SearchedMapLocation>?> = MutableStateFlow(null)

  /**
   * Perform a location search and publish the address results in [searchedLocations].
   *
   * @param searchToken the search field to be used in querying
   */
  fun searchForLocation(searchToken: String) {
    // Tokens of zero to two characters never query; they drop any pending search and clear the
    // list instead.
    if (searchToken.length < 3) {
      searchJob?.cancel()
      viewModelScope.launch(Dispatchers.Main) {
        searchedLocations.asMutable().emit(null)
      }

      return
    }

    searchJob?.let {
      if (it.isActive) {
        it.cancel()
      }
    }

    // For example, typing "Mai" then "Main" within 200 ms cancels the first job during its delay,
    // so only "Main" is searched.
    searchJob = viewModelScope.launch(Dispatchers.IO) {
      delay(200L) // wait till user stops typing

      getApplication<Application>().resources.configuration.let {
        // The query uses the first locale of the current configuration.
        val locations = locationSearchController.searchFor(searchToken, it.locales[0])

        // A search cancelled while searchFor ran ends here, so stale results never replace those
        // of a newer token.
        if (!isActive) {
          return@launch
        }

        // Keeps only ADDRESS entries and, where keys repeat, the first entry for each key.
        searchedLocations.asMutable().emit(
          locations.filter { r ->
            r.type == SearchedMapLocation.Companion.Type.ADDRESS
          }.distinctBy { r -> r.key }
        )

        // Analytics: Area search
        AnalyticsManager.analytics.logAreaSearch()
      }
    }
  }

  /**
   * Persist blocked address into repository.
   *
   * @param address the [BlockedAddress] to persist
   */
  fun saveBlockedAddress(address: BlockedAddress) {
    blockedAddressesController.addBlockedAddress(address)
  }

  /**
   * Set selected blocked address from search into [blockedAddress]
   *
   * @param address the selected blocked address along with its coordinates
   */
  fun setBlockedAddress(address: BlockedAddress) {
    viewModelScope.launch {
      blockedAddress.asMutable().emit(address)
    }
  }

  /**
   * Clear the searched locations [searchedLocations] and [blockedAddress]
   */
  fun clearState() {
    // Cancelling first keeps a running search from refilling the list after it has been cleared.
    searchJob?.let {
      if (it.isActive) {
        it.cancel()
      }
    }

    viewModelScope.launch {
      searchedLocations.asMutable().emit(null)
      blockedAddress.asMutable().emit(null)
    }
  }
}
