/*
 * Exposes the leaderboard to its fragment by reading it from the shared LeaderboardControllerImpl
 * object. The flow is taken once, when the view model is built, and the view model keeps no other
 * state.
 */
package app.brisaria.android.presentation.leaderboard.period

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import app.brisaria.android.domain.controller.leaderboard.LeaderboardController
import app.brisaria.android.domain.controller.leaderboard.LeaderboardControllerImpl
import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.domain.model.leaderboard.Period

import kotlinx.coroutines.flow.StateFlow

/**
 * @see LeaderboardPeriodFragment
 */
class LeaderboardPeriodViewModel(app: Application) : AndroidViewModel(app) {

    private val leaderboardController: LeaderboardController = LeaderboardControllerImpl

    /**
     * Maps each period to its list of leaders, and a collector gets the current value at once.
     */
    val leaders: StateFlow<Map<Period, List<Leader>>> = leaderboardController.leaderboard

}
