/*
 * Drives a username-editing dialog: callers open it with show, feed each edit through
 * updateUsername, and call submitUsername to send the name to the profile controller. All state
 * lives in one StateFlow holding an immutable data class, and every method replaces it with a
 * modified copy. submitUsername goes ahead only if the name passes local length and character
 * checks and the device reports being online. On success the dialog hides itself and fires
 * onUsernameUpdated; failures set dialog flags that the UI clears with the two hide methods.
 */
package app.brisaria.android.presentation.profile.edit.username

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel.RequirementsResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditUsernameViewModel(
    application: Application,
    val onUsernameUpdated: () -> Unit,
    private val profileController: ProfileController = ProfileControllerImpl,
) : AndroidViewModel(application) {
    /**
     * Declared as a read-only StateFlow but built as a MutableStateFlow, which the methods below
     * write through asMutable.
     */
    val uiState: StateFlow<EditProfileUiState> =
        MutableStateFlow(EditProfileUiState())

    /**
     * Resets the validation result to Perfect and disables submit, so a freshly opened dialog
     * shows no error until the user edits; existing error dialog flags are left as they were.
     */
    fun show(username: String) {
        uiState.asMutable().value = uiState.value.copy(
            isShown = true,
            username = username,
            usernameRequirementResult = RequirementsResult.Perfect,
            isSubmitEnabled = false,
            isLoading = false
        )
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false, isLoading = false)
    }

    fun submitUsername() {
        // The && short-circuits, so connectivity is checked, and the no-internet dialog raised,
        // only once the username itself is valid.
        if (validateUsername() && validateInternetConnection()) {
            viewModelScope.launch {
                // Marks submit disabled and loading for as long as the request runs.
                uiState.asMutable().value = uiState.value.copy(isSubmitEnabled = false, isLoading = true)
                val response = withContext(Dispatchers.IO) {
                    profileController.updateProfileData(uiState.value.username)
                }
                when (response) {
                    is ProfileController.ProfileUpdateResponse.Error -> {
                        uiState.asMutable().value = uiState.value.copy(
                            isSubmitEnabled = true,
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogMessage = response.errorMessage
                        )
                    }

                    is ProfileController.ProfileUpdateResponse.Success -> {
                        // The state is written twice here, first restoring submit and clearing
                        // loading, then hiding the dialog, so collectors may see both states.
                        uiState.asMutable().value = uiState.value.copy(
                            isSubmitEnabled = true,
                            isLoading = false,
                            isErrorDialog = false
                        )
                        uiState.asMutable().value = uiState.value.copy(
                            isShown = false,
                        )
                        // Runs only after the hidden state has been emitted.
                        onUsernameUpdated()
                    }
                }
            }
        }
    }

    fun updateUsername(username: String) {
        uiState.asMutable().value = uiState.value.copy(username = username)
        validateUsername()
    }

    /**
     * Length is checked before characters, so "a!" yields Short(3) rather than Bad. A 33-character
     * name yields Long(32), "john doe" yields Bad because of the space, and "john_doe-1" yields
     * Perfect. Each call also sets isSubmitEnabled to match the result.
     */
    private fun validateUsername(): Boolean {
        val username = uiState.value.username
        val requirementsResult = when {
            username.length < 3 -> RequirementsResult.Short(3)

            username.length > 32 -> RequirementsResult.Long(32)

            !username.matches(Regex("^[a-zA-Z0-9_-]*$")) -> RequirementsResult.Bad

            else -> RequirementsResult.Perfect
        }

        val isValid = requirementsResult is RequirementsResult.Perfect

        uiState.asMutable().value = uiState.asMutable().value.copy(
            usernameRequirementResult = requirementsResult,
            isSubmitEnabled = isValid
        )
        return isValid
    }

    fun hideErrorDialog() {
        uiState.asMutable().value = uiState.value.copy(isErrorDialog = false, errorDialogMessage = null)
    }

    fun hideNoInternetErrorDialog() {
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = false)
    }

    private fun validateInternetConnection(): Boolean {
        val isInternetConnectionAvailable = Utils.isOnline(getApplication())
        // Stores the inverse of the check, so a successful check also clears an earlier
        // no-internet flag.
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = !isInternetConnectionAvailable)
        return isInternetConnectionAvailable
    }

    /**
     * The defaults describe a hidden, idle dialog with no errors.
     */
    data class EditProfileUiState(
        val isShown: Boolean = false,
        val username: String = "",
        val usernameRequirementResult: RequirementsResult = RequirementsResult.Perfect,
        val isSubmitEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogMessage: String? = null,
        val isNoInternetErrorDialog: Boolean = false
    )

    class Factory(
        private val application: Application,
        private val onUsernameUpdated: () -> Unit,
    ) :
        ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * The cast is unchecked because create builds an EditUsernameViewModel whatever modelClass
         * asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EditUsernameViewModel(application, onUsernameUpdated) as T
        }
    }
}
