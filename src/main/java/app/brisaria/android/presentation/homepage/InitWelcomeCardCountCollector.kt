/*
 * Recomputes both welcome card flags in the homepage UI state when a new number of started
 * sessions is collected.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable

internal class InitWelcomeCardCountCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(numberOfStartedSessions: Int) {
        // Only the old-user check receives the session count; the new-user check is called with no
        // arguments.
        model.uiState.asMutable().value = model.uiState.value.copy(
            showNewUserWelcomeCard = model.shouldShowNewUserWelcomeCard(),
            showOldUserWelcomeCard = model.shouldShowOldUserWelcomeCard(
                numberOfStartedSessions = numberOfStartedSessions
            )
        )
    }
}
