/*
 * Fetches a profile's badge data from the server, parses it into a BadgeItem and combines it with
 * the profile into a badge set on a StateFlow. The parsed item is cached so updateWithProfile can
 * rebuild the set without a request. Network, HTTP and parse failures only log and return.
 */
package app.brisaria.android.domain.controller.badges

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.profile.ProfileFetcher
import app.brisaria.android.domain.model.badges.Badge
import app.brisaria.android.domain.model.badges.BadgeItem
import app.brisaria.android.domain.model.profile.Profile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class BadgesControllerImpl(profile: Profile): BadgesController {
    private val serverProxy = BrisariaServerFacade()

    private val _badgesFlow = MutableStateFlow<Set<Badge>>(emptySet())
    override val badgesFlow = _badgesFlow.asStateFlow()

    /**
     * The constructor value is stored as given; only later assignments go through the setter and
     * hold the result of ProfileFetcher.cloneProfile.
     */
    private var profile: Profile = profile
        private set(value) {
            field = ProfileFetcher.cloneProfile(value)
        }

    /**
     * Last parsed BadgeItem; stays null until a load succeeds, and then is what updateWithProfile
     * rebuilds from.
     */
    private var badgeItemCache: BadgeItem? = null

    @Throws(IOException::class)
    override suspend fun loadBadges(authToken: String) {
        BrisariaLogger.d("Loading badges for the user ${profile.key}")
        var response: Response
        try {
            response = serverProxy.loadBadgesData(profile.key, authToken)
        } catch (e: IOException) {
            BrisariaLogger.d("Can't load the user's badges (okio IO)")
            return
        }
        if (!response.isSuccessful) {
            BrisariaLogger.d("Feed loading response unsuccessful, ${response.message}")
            response.close()
            return
        }
        val resString = try {
            // A missing body becomes an empty string, which JSONObject rejects, so it ends in the
            // JSONException branch below.
            response.body?.string() ?: ""
        } catch (e: IOException) {
            BrisariaLogger.d("Can't read the user's badges (okio IO)")
            return
        }
        val badgeJson: JSONObject
        try {
            badgeJson = JSONObject(resString)
                .getJSONObject("data")
                .getJSONObject("fetch__Badge")
        } catch (e: JSONException) {
            BrisariaLogger.i("Json parse exception while reading string from the MLY server", e)
            return
        }
        val badgeItemStr: String = badgeJson.toString()
        var badgeItem: BadgeItem?
        try {
            badgeItem = Gson().fromJson(badgeItemStr, BadgeItem::class.java)
        } catch (e: JsonSyntaxException) {
            BrisariaLogger.i("Json syntax exception while parsing profile", e)
            return
        }
        badgeItemCache = badgeItem
        updateBadges(badgeItem, profile)
    }

    /**
     * A null badgeItem falls back to the cache, which itself is null before any successful load.
     */
    private suspend fun updateBadges(badgeItem: BadgeItem? = null, profile: Profile) {
        val badges: Set<Badge> = BadgesRules.createBadgesSet(badgeItem ?: badgeItemCache, profile)
        // Compares elements in iteration order and emits only when they differ, so collectors
        // aren't notified for an unchanged set.
        if (!badges.toTypedArray().contentEquals(badgesFlow.value.toTypedArray())) {
            _badgesFlow.emit(badges)
        }
    }

    override suspend fun updateWithProfile(profile: Profile) {
        // Skips equal profiles, so neither the clone nor the badge rebuild runs.
        if (this.profile == profile) return
        this.profile = profile
        updateBadges(profile = profile)
    }
}
