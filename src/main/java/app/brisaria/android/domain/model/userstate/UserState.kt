/*
 * Login states form a closed set in which only the logged-in state carries a user, so the id
 * lookup returns null for every other state.
 */
package app.brisaria.android.domain.model.userstate

import app.brisaria.android.domain.model.user.User

sealed class UserState {
    class LoggedIn(val user: User) : UserState()
    object NotLoggedIn : UserState()
    object Undefined : UserState()
    object TrialUsage : UserState()
}

fun UserState.getUserIdOrNull(): String? = when (this) {
    is UserState.LoggedIn -> user.userId
    UserState.NotLoggedIn, UserState.TrialUsage, UserState.Undefined -> null
}
