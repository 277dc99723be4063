/*
 * Recomputes both welcome card flags in the homepage UI state from a collected profile, which may
 * be null and is passed as is to both checks.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.profile.Profile

internal class InitWelcomeCardProfileCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(profile: Profile?) {
        model.uiState.asMutable().value = model.uiState.value.copy(
            showNewUserWelcomeCard = model.shouldShowNewUserWelcomeCard(profile = profile),
            showOldUserWelcomeCard = model.shouldShowOldUserWelcomeCard(profile = profile)
        )
    }
}
