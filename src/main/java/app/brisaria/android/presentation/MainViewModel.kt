/*
 * Decides when the splash screen can close by watching the shared user-state and profile flows
 * from the singleton controllers. On creation it checks the stored account, then collects user
 * state. A logged-in user triggers an organization fetch and a profile load, each on IO. The
 * not-logged-in, trial and loaded-profile paths each hide the splash and mark initialization done
 * on the main dispatcher. A 401 from the organization fetch logs the user out, and the navigation
 * bar selection is a separate state flow written through one setter.
 */
package app.brisaria.android.presentation

import android.app.Application
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.onboarding.OnboardingControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationController
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.profile.Profile
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.navigation.NavigationBarDestination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val TAG = MainViewModel::class.java.canonicalName
    }

    /**
     * Exposes the controller's own flow object, so this view model and any UI collector read the
     * same user state.
     */
    val userFlow: StateFlow<UserState> = UserStateControllerImpl.userStateFlow

    private val profileController: ProfileController = ProfileControllerImpl

    private val authenticationController: AuthenticationController = AuthenticationControllerImpl

    private val organizationController: OrganizationController = OrganizationControllerImpl

    private val userProfileFlow: StateFlow<Profile?> = profileController.profileFlow

    /**
     * Starts true, so the splash stays up until a user-state or profile branch sets it false;
     * nothing here sets it back to true.
     */
    private val _isSplashShowing = mutableStateOf(true)
    val isSplashShowing: State<Boolean> get() = _isSplashShowing
    /**
     * Typed read-only but built as a MutableStateFlow, so writes go through asMutable(); it starts
     * at HOME.
     */
    val navigationBarSelectedDestination: StateFlow<NavigationBarDestination> = MutableStateFlow(
        NavigationBarDestination.HOME
    )

    /**
     * Starts false and flips to true in the same main-thread step that hides the splash.
     */
    val isInitializingDone: StateFlow<Boolean> = MutableStateFlow(false)

    private val context: Context
        get() = getApplication<Application>()

    /**
     * Creates a new OnboardingControllerImpl on every read, so the result is not cached.
     */
    val showOnboarding: Boolean
        get() = OnboardingControllerImpl().showOnboarding()

    init {
        // A valid account refreshes the current user on the calling thread; otherwise logOut runs
        // in an IO coroutine.
        if (authenticationController.accountIsValid(context = context)) {
            authenticationController.updateCurrentUser(context = context)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                authenticationController.logOut(context = context)
            }
        }

        viewModelScope.launch {
            // collectLatest cancels work still running for an older state when a newer one
            // arrives.
            userFlow.collectLatest { userState ->
                BrisariaLogger.v(TAG, "User state: $userState")
                when (userState) {
                    is UserState.NotLoggedIn -> {
                        organizationController.clearCachedOrganizations()
                        withContext(Dispatchers.Main) {
                            _isSplashShowing.value = false
                            isInitializingDone.asMutable().value = true
                        }
                    }

                    // Undefined leaves the splash showing until a later state arrives.
                    UserState.Undefined -> {
                    }

                    is UserState.LoggedIn -> {
                        // The organization fetch and the profile load are launched in
                        // viewModelScope rather than in the collector, so a newer user state does
                        // not cancel them.
                        fetchOrganization(_user = userState.user)
                        // With a null userName no profile load starts, and only the profile
                        // collector below can end the splash.
                        userState.user.userName?.let { userNameString ->
                            viewModelScope.launch(Dispatchers.IO) {
                                profileController.loadProfileData(
                                    userState.user.token,
                                    userNameString,
                                    true
                                )
                                // Wait for profile data
                                withContext(Dispatchers.Main) {
                                    // Runs only after loadProfileData has returned.
                                    _isSplashShowing.value = false
                                    isInitializingDone.asMutable().value = true
                                }
                            }
                        }
                    }

                    UserState.TrialUsage -> {
                        withContext(Dispatchers.Main) {
                            _isSplashShowing.value = false
                            isInitializingDone.asMutable().value = true
                        }
                    }
                }
            }
        }

        viewModelScope.launch {
            // A second way to finish: any non-null profile ends the splash, even before the
            // logged-in branch's load returns.
            userProfileFlow.collectLatest { profile: Profile? ->
                if (profile != null) {
                    withContext(Dispatchers.Main) {
                        _isSplashShowing.value = false
                        isInitializingDone.asMutable().value = true
                    }
                }
            }
        }
    }

    private fun fetchOrganization(_user: User) {
        BrisariaLogger.v(TAG, "fetch organization for the user ${_user.userName}")
        val _accessToken = _user.token
        // Without a userId the fetch is skipped silently.
        val _userId = _user.userId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val orgResponse = organizationController.fetchOrganizations(
                accessToken = _accessToken, userKey = _userId
            )
            // An unauthorized response means the session is no longer valid
            if (orgResponse is OrganizationController.Response.Error && orgResponse.errorCode == 401) {
                // Runs on the IO dispatcher inside the fetch coroutine.
                authenticationController.logOut(context = context)
            }
        }
    }

    fun updateNavigationBarSelectedDestination(destination: NavigationBarDestination) {
        // StateFlow ignores an equal value, so selecting the current destination emits nothing.
        navigationBarSelectedDestination.asMutable().value = destination
    }
}
