/*
 * Keeps the state for requesting a password-reset email. On creation it copies the signed-in
 * user's email from the authentication controller's user flow into the state.
 * requestPasswordChange then sends that email to the controller, and its callback sets either the
 * error flag or the flag that opens the email dialog. Every update copies the current state, so
 * the fields it doesn't set keep their values.
 */
package app.brisaria.android.presentation.account.password.request

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class RequestPasswordChangeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {

        /**
         * Dialog and error flags are set as a pair: success shows the dialog and clears the error,
         * and failure does the reverse.
         */
        data class UiState(
            val resetError: Boolean = false,
            val isLoading: Boolean = false,
            val showOpenEmailDialog: Boolean = false,
            val userEmail: String = ""
        )
    }

    /**
     * This is exposed as a read-only StateFlow, but this class writes to it through asMutable.
     */
    val uiState: StateFlow<UiState> = MutableStateFlow(UiState())

    private val authenticationController: AuthenticationController = AuthenticationControllerImpl

    init {
        viewModelScope.launch {
            authenticationController.currentUserFlow.collectLatest {
                // Any resource that isn't Ready, or has no email, leaves userEmail as the empty
                // string, which requestPasswordChange treats as an error.
                uiState.asMutable().value =
                    uiState.value.copy(userEmail = (it as? Resource.Ready)?.data?.email ?: "")
            }
        }
    }

    fun requestPasswordChange() {
        uiState.asMutable().value = uiState.value.copy(
            isLoading = true
        )
        // A blank email never reaches the controller: loading is cleared, resetError is set, and
        // the method ends.
        authenticationController.requestPasswordReset(uiState.value.userEmail.takeIf { it.isNotBlank() }
            ?: run {
                uiState.asMutable().value = uiState.value.copy(
                    isLoading = false,
                    resetError = true,
                    showOpenEmailDialog = false
                )
                // Because run is inline, this returns from requestPasswordChange itself.
                return
            }) {
            // Any response other than Success counts as a failure.
            if (it == AuthenticationController.ForgetPasswordResponse.Success) {
                uiState.asMutable().value = uiState.value.copy(
                    isLoading = false,
                    resetError = false,
                    showOpenEmailDialog = true
                )
            } else {
                uiState.asMutable().value = uiState.value.copy(
                    isLoading = false,
                    resetError = true,
                    showOpenEmailDialog = false
                )
            }
        }
    }
}
