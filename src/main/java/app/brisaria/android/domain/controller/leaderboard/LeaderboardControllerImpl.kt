/*
 * Fetches leaderboard JSON from the server facade, parses the week, month and lifetime rankings,
 * and publishes them through a singleton StateFlow. pullForLocation drives the whole path: it
 * picks a tag, calls fetchLeaderboard, walks data.user_leaderboards, converts each array with
 * parseLeadersList and emits one map that replaces the previous one. The flow starts with an empty
 * list for every Period, so collectors see empty lists before the first successful pull.
 * Exceptions of the four caught types are logged and swallowed, which leaves the last emitted map
 * in place.
 */
package app.brisaria.android.domain.controller.leaderboard

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.domain.model.leaderboard.Period

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LeaderboardControllerImpl : LeaderboardController {

    private const val PULL_EVERYTHING_TAG = "global"
    private val server = BrisariaServerFacade()
    private val accessToken = BrisariaServerFacade.CLIENT_TOKEN
    private val _leaderboard = MutableStateFlow<Map<Period,List<Leader>>>(
            HashMap<Period,List<Leader>>().apply {
                for (period in Period.values()) put(period, emptyList())
            })
    override val leaderboard: StateFlow<Map<Period,List<Leader>>> = _leaderboard.asStateFlow()
    private val TAG = LeaderboardControllerImpl::class.java.simpleName

    override suspend fun pullForLocation(location: String) {
        try {
            // An empty location falls back to PULL_EVERYTHING_TAG, and any other string is sent
            // unchanged.
            val tag = if (location.isEmpty()) PULL_EVERYTHING_TAG else location
            val response = server.fetchLeaderboard(tag)
            // A missing body throws NullPointerException here, and the matching catch below logs
            // it.
            val jsonString = response.body!!.string()
            val jsonObject = JsonParser().parse(jsonString)
                    .asJsonObject.get("data").asJsonObject
                    .get("user_leaderboards").asJsonObject
            // A missing period key gives null, so asJsonArray throws; the catch blocks log this
            // and nothing is emitted.
            val weekLeaders = parseLeadersList(jsonObject["week"].asJsonArray)
            val monthLeaders = parseLeadersList(jsonObject["month"].asJsonArray)
            val allTimeLeaders = parseLeadersList(jsonObject["lifetime"].asJsonArray)
            BrisariaLogger.d(TAG, "Leaderboard response week: ${weekLeaders.size}, month ${monthLeaders.size}, all ${allTimeLeaders.size}")
            // Emission happens only after all three lists have parsed, so subscribers never see a
            // partly updated map.
            _leaderboard.emit(hashMapOf(
                    Pair(Period.WEEK, weekLeaders),
                    Pair(Period.MONTH, monthLeaders),
                    Pair(Period.ALL_TIME, allTimeLeaders)))
        } catch (e: IOException) {
            BrisariaLogger.i(TAG, "IOException while fetching leaderboard", e)
        } catch (e: NullPointerException) {
            // no response ?
            BrisariaLogger.i(TAG, "NullPointer while fetching leaderboard", e)
        } catch (e: IllegalStateException) {
            BrisariaLogger.i(TAG, "Illegal state on parsing leaderboard", e)
        } catch (e: UnsupportedOperationException) {
            BrisariaLogger.i(TAG, "Unsupported operation on parsing leaderboard", e)
        }

    }

    /**
     * Builds one Leader per array element from count, user.username and user.id. A missing
     * required field throws, which aborts the whole pull through the caller's catch blocks.
     */
    private fun parseLeadersList(jsonArray: JsonArray): List<Leader> {
        val res = ArrayList<Leader>(LeaderboardController.DEFAULT_PAGE_SIZE)
        for (e in jsonArray) {
            val jO = e.asJsonObject
            val user = jO["user"].asJsonObject
            val count = jO["count"].asInt
            val username = user["username"].asString
            val id = user["id"].asString
            val profilePhotoUrl: String?
            if (user.has("profile_photo_url") && !user["profile_photo_url"].isJsonNull) {
                profilePhotoUrl = user["profile_photo_url"].asString
            } else {
                // A missing or null profile photo is allowed
                profilePhotoUrl = null
            }
            res.add( Leader(count, username, id, profilePhotoUrl))
        }
        return res
    }
}
