/*
 * Holds whether the guest dialog is visible and handles its two choices. show and continueAsGuest
 * only flip isShown. signUp also hides the dialog, then resets the user state in viewModelScope
 * and waits on the controller's flow before it calls the navigation callback that the Factory
 * passed in.
 */
package app.brisaria.android.presentation.dialog.guest

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GuestDialogViewModel(
    application: Application, 
    private val navigateToAuthenticationSelection:  () -> Unit
): AndroidViewModel(application) {
    /**
     * Exposed read-only; the methods here write it through asMutable, each copying the current
     * value.
     */
    val uiState : StateFlow<GuestDialogUiState> = MutableStateFlow(GuestDialogUiState())

    fun signUp() {
        // The dialog is hidden synchronously first, so it closes at once however long the reset
        // takes.
        uiState.asMutable().value = uiState.value.copy(isShown = false)

        viewModelScope.launch {
            UserStateControllerImpl.resetToLogin()

            // Navigate once the reset has logged the user out
            UserStateControllerImpl.userStateFlow.first {
                it == UserState.NotLoggedIn
            }
            navigateToAuthenticationSelection()
        }
    }

    fun show() {
        uiState.asMutable().value = uiState.value.copy(isShown = true)
    }

    fun continueAsGuest() {
        uiState.asMutable().value = uiState.value.copy(isShown = false)
    }

    /**
     * The default AndroidViewModelFactory cannot pass the navigation callback, so this factory
     * supplies it.
     */
    class Factory(private val application: Application, private val navigateToAuthenticationSelection: () -> Unit)  : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return GuestDialogViewModel(application, navigateToAuthenticationSelection) as T
        }
    }

    data class GuestDialogUiState(val isShown: Boolean = false)
}
