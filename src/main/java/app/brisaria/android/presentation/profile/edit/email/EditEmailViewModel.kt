/*
 * Holds the state of an email-change dialog as one StateFlow of EditEmailUiState, which is
 * replaced with copy() on every event. The screen calls show to open the dialog, then calls
 * updateEmail on each edit, which revalidates the address and switches submit on or off.
 * submitEmail checks the address and connectivity, then sends the update through ProfileController
 * on the IO dispatcher. Success closes the dialog and raises a prompt to open the mail app, while
 * failure raises an error dialog with the controller's message. The hide methods clear each dialog
 * flag.
 */
package app.brisaria.android.presentation.profile.edit.email

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel
import app.brisaria.android.presentation.validateEmail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditEmailViewModel(
    application: Application,
    val navigateToEmailApp: () -> Unit,
    private val profileController: ProfileController = ProfileControllerImpl
) : AndroidViewModel(
    application
) {

    /**
     * Declared read-only but built as a MutableStateFlow, which every writer below reaches through
     * asMutable.
     */
    val uiState: StateFlow<EditEmailUiState> = MutableStateFlow(EditEmailUiState())

    fun show(email: String) {
        // Resetting the requirement to Perfect and disabling submit means a freshly opened dialog
        // shows no error and the unchanged address cannot be submitted until the user edits it.
        uiState.asMutable().value = uiState.value.copy(
            isShown = true,
            email = email,
            emailRequirementResult = RegistrationViewModel.RequirementsResult.Perfect,
            isSubmitEnabled = false,
            isLoading = false,
        )
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(
            isShown = false,
            isLoading = false,
        )
    }

    fun submitEmail() {
        // Both checks write to uiState as well as return a result; because of short-circuiting,
        // connectivity is only checked, and the no-internet dialog only raised, once the address
        // passes.
        if (!validateEmail() || !validateInternetConnection()) {
            return
        }

        viewModelScope.launch {
            // Submit is disabled and loading shown before the call, so repeated taps cannot launch
            // a second update while this one is pending.
            uiState.asMutable().value = uiState.value.copy(
                isSubmitEnabled = false,
                isLoading = true,
            )

            val response = withContext(Dispatchers.IO) {
                // Sends the email held in state when this block runs, not a copy taken at the tap.
                profileController.updateEmail(uiState.value.email)
            }

            when(response) {
                is ProfileController.EmailUpdateResponse.Error -> {
                    uiState.asMutable().value = uiState.value.copy(
                        isSubmitEnabled = true,
                        isLoading = false,
                        isErrorDialog = true,
                        errorDialogMessage = response.errorMessage,
                        isOpenEmailDialog = false
                    )
                }
                is ProfileController.EmailUpdateResponse.Success -> {
                    // Hiding the edit dialog and raising the open-email prompt together hands the
                    // user straight to the mail app step.
                    uiState.asMutable().value = uiState.value.copy(
                        isShown = false,
                        isSubmitEnabled = true,
                        isLoading = false,
                        isErrorDialog = false,
                        isOpenEmailDialog = true
                    )
                }
            }
        }
    }

    fun updateEmail(email: String) {
        uiState.asMutable().value = uiState.value.copy(
            email = email
        )
        // Revalidating on every change keeps the error marker and isSubmitEnabled in step with the
        // typed text.
        validateEmail()
    }

    fun hideErrorDialog() {
        uiState.asMutable().value = uiState.value.copy(
            isErrorDialog = false,
            errorDialogMessage = null
        )
    }

    fun hideNoInternetErrorDialog() {
        uiState.asMutable().value = uiState.value.copy(
            isNoInternetErrorDialog = false
        )
    }

    fun openEmail() {
        // The prompt flag is cleared before navigating, so the prompt is not still showing when
        // the user returns.
        uiState.asMutable().value = uiState.value.copy(
            isOpenEmailDialog = false
        )

        navigateToEmailApp()
    }

    fun hideOpenEmailDialog() {
        uiState.asMutable().value = uiState.value.copy(
            isOpenEmailDialog = false
        )
    }

    private fun validateEmail(): Boolean {
        // The call with a String argument resolves to the imported top-level validateEmail, not to
        // this member, which takes none.
        val emailRequirementResult = if (validateEmail(uiState.value.email)) {
            RegistrationViewModel.RequirementsResult.Perfect
        } else {
            RegistrationViewModel.RequirementsResult.Bad
        }

        val isValid = emailRequirementResult is RegistrationViewModel.RequirementsResult.Perfect

        uiState.asMutable().value = uiState.value.copy(
            emailRequirementResult = emailRequirementResult,
            isSubmitEnabled = isValid
        )

        return isValid
    }

    private fun validateInternetConnection(): Boolean {
        val isInternetAvailable = Utils.isOnline(getApplication<Application>())
        // A true result also clears a no-internet dialog left from an earlier attempt.
        uiState.asMutable().value = uiState.value.copy(
            isNoInternetErrorDialog = !isInternetAvailable
        )
        return isInternetAvailable
    }

    /**
     * The defaults describe a hidden, empty dialog with submit disabled and no dialogs raised.
     */
    data class EditEmailUiState(
        val isShown: Boolean = false,
        val email: String = "",
        val emailRequirementResult: RegistrationViewModel.RequirementsResult = RegistrationViewModel.RequirementsResult.Perfect,
        val isSubmitEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogMessage: String? = null,
        val isNoInternetErrorDialog: Boolean = false,
        val isOpenEmailDialog: Boolean = false
    )

    @Suppress("UNCHECKED_CAST")
    class Factory(private val application: Application, private val navigateToEmailApp: () -> Unit) :
        ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Returns a new EditEmailViewModel whatever class is requested, which lets the navigation
         * callback reach the constructor.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EditEmailViewModel(application, navigateToEmailApp) as T
        }
    }
}
