/*
 * Exposes a leaderboard screen's state as one StateFlow, combining the controller's leaderboard
 * stream with local search and loading fields. On creation it mirrors each leaderboard emission
 * into that state, starts the debounced location-search pipeline, and pulls the leaderboard for
 * the current location key, which starts empty. Typed queries go into searchFlow, whose collector
 * fills searchResults. Choosing a result sets locationKey and pulls again, while clearing the
 * query resets the key and region before pulling. locationKey is shared mutable state read when
 * each pull starts, so it must be assigned before updateLeaderboard is called.
 */
package app.brisaria.android.presentation.leaderboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.leaderboard.LeaderboardController
import app.brisaria.android.domain.controller.leaderboard.LeaderboardControllerImpl
import app.brisaria.android.domain.controller.location.LocationSearchController
import app.brisaria.android.domain.controller.location.LocationSearchControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.domain.model.leaderboard.Period
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.domain.model.userstate.getUserIdOrNull
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update

class LeaderboardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A null searchResults means the query is empty, while an empty list means a search ran and
     * found no city or country.
     */
    data class LeaderboardUiState(
        val leaderboardTabs: List<Period> = listOf(Period.WEEK, Period.MONTH, Period.ALL_TIME),
        val leaderboard: Map<Period, List<Leader>>,
        val highlightedUserId: String?,
        val searchQuery: String = "",
        val searchResults: List<SearchedMapLocation>? = null,
        val displayRegion: String? = null,
        val isLoading: Boolean = false
    )

    private val leaderboardController: LeaderboardController = LeaderboardControllerImpl

    private val searchFlow = MutableStateFlow("")
    private val searchController: LocationSearchController = LocationSearchControllerImpl()

    /**
     * Stays empty until a search result is chosen, and is reset to empty when the query is
     * cleared.
     */
    private var locationKey: String = ""

    /**
     * Declared read-only but written through asMutable(), which depends on this instance being a
     * MutableStateFlow.
     */
    val uiState: StateFlow<LeaderboardUiState> = MutableStateFlow(
        LeaderboardUiState(
            leaderboard = leaderboardController.leaderboard.value,
            highlightedUserId = UserStateControllerImpl.userStateFlow.value.getUserIdOrNull(),
        )
    )

    init {
        viewModelScope.launch {
            // Only the leaderboard field is replaced, so search and loading fields survive each
            // emission.
            leaderboardController.leaderboard.collectLatest { leaderboard ->
                uiState.asMutable().update { it.copy(leaderboard = leaderboard) }
            }
        }
        setupSearchFlow()
        updateLeaderboard()
    }

    private fun updateLeaderboard() {
        viewModelScope.launch(Dispatchers.IO) {
            // The flag is raised before the suspend call and dropped after pullForLocation
            // returns.
            uiState.asMutable().update { it.copy(isLoading = true) }
            leaderboardController.pullForLocation(locationKey)
            uiState.asMutable().update { it.copy(isLoading = false) }
        }
    }

    fun search(query: String) {
        uiState.asMutable().update { it.copy(searchQuery = query) }
        searchFlow.value = query
        // A non-empty query only feeds searchFlow and waits for the debounce, while an empty one
        // also drops the region and reloads with an empty key.
        if (query.isEmpty()) {
            locationKey = ""
            uiState.asMutable().update { it.copy(displayRegion = null) }
            updateLeaderboard()
        }
    }

    fun selectSearchResult(location: SearchedMapLocation) {
        // Countries are looked up by name, other locations by key
        locationKey = when (location.type) {
            SearchedMapLocation.Companion.Type.COUNTRY -> location.name
            else -> location.key
        }
        // locationKey is assigned first, so the launched pull uses the chosen location: a
        // country's name or a city's key.
        updateLeaderboard()
        uiState.asMutable().update {
            it.copy(
                searchQuery = location.name,
                displayRegion = location.name
            )
        }
    }

    @OptIn(FlowPreview::class)
    private fun setupSearchFlow() {
        viewModelScope.launch(Dispatchers.IO) {
            searchFlow
                .debounce(200).collectLatest { query ->
                    if (query.isEmpty()) {
                        uiState.asMutable().update { it.copy(searchResults = null) }
                    } else {
                        // Results are narrowed to cities and countries, the two kinds
                        // selectSearchResult turns into a name or a key.
                        val result = searchController.searchFor(query, Locale.US)
                            .filter { it.type == SearchedMapLocation.Companion.Type.CITY || it.type == SearchedMapLocation.Companion.Type.COUNTRY }
                        uiState.asMutable().update { it.copy(searchResults = result) }
                        // Logged once per completed non-empty search, after its results are
                        // stored.
                        AnalyticsManager.analytics.logAreaSearch()
                    }
                }
        }
    }
}
