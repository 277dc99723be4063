/*
 * Copies a collected profile's name and avatar URL into the homepage UI state and recomputes both
 * welcome card flags through the view model's checks.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.profile.Profile

internal class InitProfileCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(profile: Profile?) {
        // A null profile leaves the state untouched.
        profile?.let {
            model.uiState.asMutable().value = model.uiState.value.copy(
                userName = profile.name,
                userAvatarUrl = profile.avatarURL,
                showNewUserWelcomeCard = model.shouldShowNewUserWelcomeCard(),
                showOldUserWelcomeCard = model.shouldShowOldUserWelcomeCard()
            )
        }
    }
}
