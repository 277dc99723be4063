/*
 * Exposes the user's sign-in state as a flow, with calls to switch to trial use or back to login.
 */
package app.brisaria.android.domain.controller.userstate

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.userstate.UserState
import kotlinx.coroutines.flow.StateFlow

interface UserStateController : ParentController {
    val userStateFlow: StateFlow<UserState>

    suspend fun resetToLogin()
    suspend fun startTrialUsage()

    fun isLoggedIn(): Boolean
}
