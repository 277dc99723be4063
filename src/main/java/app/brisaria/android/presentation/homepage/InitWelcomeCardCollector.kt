/*
 * Recomputes both welcome card flags in the homepage UI state when the dismissed flag is
 * collected, passing that flag to each check; other fields keep their values.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable

internal class InitWelcomeCardCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(hasWelcomeCardBeenDismissed: Boolean) {
        model.uiState.asMutable().value = model.uiState.value.copy(
            showNewUserWelcomeCard = model.shouldShowNewUserWelcomeCard(hasWelcomeCardBeenDismissed),
            showOldUserWelcomeCard = model.shouldShowOldUserWelcomeCard(hasWelcomeCardBeenDismissed)
        )
    }
}
