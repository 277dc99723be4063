/*
 * Derives the user's state from the authentication controller's current-user flow and lets callers
 * move it between trial use and not-logged-in. A collector started once, when the object is first
 * touched, maps each Loading or Ready value into the private state flow. The suspend methods write
 * to the same flow, so whichever writes last wins.
 */
package app.brisaria.android.domain.controller.userstate

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

object UserStateControllerImpl : UserStateController {

    private val TAG = UserStateControllerImpl::class.java.canonicalName

    private val authenticationController = AuthenticationControllerImpl

    private val _userStateFlow: MutableStateFlow<UserState> =
        MutableStateFlow(UserState.Undefined)

    override val userStateFlow: StateFlow<UserState> =
        _userStateFlow.asStateFlow()

    init {
        ParentController.applicationScope.launch {
            // collectLatest drops handling of an older value when a newer one arrives.
            authenticationController.currentUserFlow.collectLatest {
                when (it) {
                    is Resource.Loading -> {
                        BrisariaLogger.d(TAG, "User state is loading")
                        _userStateFlow.emit(UserState.Undefined)
                    }

                    is Resource.Ready -> {
                        if (it.data == null) {
                            BrisariaLogger.d(TAG, "User state is not logged in")

                            // A signed-out result keeps TrialUsage, so trial use survives the auth
                            // flow reporting no user.
                            if (userStateFlow.value != UserState.TrialUsage) {
                                _userStateFlow.emit(UserState.NotLoggedIn)
                            }
                        } else {
                            BrisariaLogger.d(TAG, "User state is logged in")

                            it.data?.let { user ->
                                _userStateFlow.emit(UserState.LoggedIn(user))
                            }
                        }
                    }
                }
            }
        }
    }

    override suspend fun startTrialUsage() {
        BrisariaLogger.d(TAG, "Start trial usage")
        // A signed-in user is never put into trial use.
        if (userStateFlow.value is UserState.LoggedIn) return


        _userStateFlow.emit(UserState.TrialUsage)
    }

    override suspend fun resetToLogin() {
        BrisariaLogger.d(TAG, "Reset to login")
        // Only switches the local state; the auth flow's next non-null user value sets LoggedIn
        // again.
        if (userStateFlow.value is UserState.NotLoggedIn) return


        _userStateFlow.emit(UserState.NotLoggedIn)
    }

    override fun isLoggedIn(): Boolean {
        // Reads the current value without suspending.
        return userStateFlow.value is UserState.LoggedIn
    }
}
