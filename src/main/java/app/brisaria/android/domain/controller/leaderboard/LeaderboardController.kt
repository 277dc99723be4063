/*
 * Exposes leaderboard rankings per Period as a StateFlow, refreshed by a suspending pull for a
 * location.
 */
package app.brisaria.android.domain.controller.leaderboard

import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.domain.model.leaderboard.Period

import kotlinx.coroutines.flow.StateFlow

/**
 * Hold Leaderboard
 */
interface LeaderboardController {
    val leaderboard : StateFlow<Map<Period,List<Leader>>>
    suspend fun pullForLocation(location : String)

    companion object{
        // Used by the implementation as the starting capacity of each parsed leader list.
        const val DEFAULT_PAGE_SIZE = 50
    }
}
