/*
 * Refreshes the logged-in flag in the homepage UI state each time a user state is collected.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState

internal class InitProfileUserStateCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(userState: UserState) {
        // The flag comes from UserStateControllerImpl.isLoggedIn() at collection time, not from
        // the collected userState.
        model.uiState.asMutable().value = model.uiState.value.copy(
            isLoggedIn = UserStateControllerImpl.isLoggedIn(),
        )
    }
}
