/*
 * Exposes a user's badges as an observable set, loaded from the server with an auth token and
 * refreshed from a new profile.
 */
package app.brisaria.android.domain.controller.badges

import app.brisaria.android.domain.model.badges.Badge
import app.brisaria.android.domain.model.profile.Profile
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

interface BadgesController {
    val badgesFlow: StateFlow<Set<Badge>>
    @Throws(IOException::class) suspend fun loadBadges(authToken: String)
    suspend fun updateWithProfile(profile: Profile)
}
