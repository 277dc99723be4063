/*
 * Turns the user's choice on the authentication selection screen into navigation. Login and
 * registration go straight to their callbacks. Guest entry logs an analytics event, starts trial
 * usage, and navigates only once the user-state flow emits trial usage.
 */
package app.brisaria.android.presentation.authentication.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun AuthenticationSelectionRoute(
    onNavigateToLogin: () -> Unit,
    onNavigateToRegistration: () -> Unit,
    onNavigateToHomepageAsGuest: () -> Unit,
) {
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    // Keyed on the callbacks and the scope, so the lambda given to the screen is rebuilt only when
    // one of them changes.
    val onFlowSelected: (AuthenticationFlow) -> Unit = remember(
        onNavigateToLogin,
        onNavigateToRegistration,
        lifecycleScope,
        onNavigateToHomepageAsGuest,
    ) {
        { direction ->
            when (direction) {
                AuthenticationFlow.LOGIN -> onNavigateToLogin()
                AuthenticationFlow.REGISTRATION -> onNavigateToRegistration()
                AuthenticationFlow.GUEST -> {
                    // The coroutine runs in the lifecycle owner's scope and keeps collecting until
                    // that scope is cancelled, so every TrialUsage emission calls the guest
                    // navigation callback again.
                    lifecycleScope.launch {
                        AnalyticsManager.analytics.logContinueAsGuest()
                        UserStateControllerImpl.startTrialUsage()
                        // Navigate once the controller reports the trial usage state
                        UserStateControllerImpl.userStateFlow.collectLatest { state ->
                            if (state == UserState.TrialUsage) onNavigateToHomepageAsGuest()
                        }
                    }
                }
            }
        }
    }
    AuthenticationSelectionScreen(onFlowSelected)
}
