/*
 * Drives a dialog for editing the user's profile description. It keeps one StateFlow of UI state
 * for the screen to observe, and every public method replaces that state with a changed copy. show
 * opens the dialog with the current text, and updateDescription records edits and enables
 * submitting. submitDescription checks connectivity, then sends the text to the profile controller
 * on the IO dispatcher. On success it closes the dialog and calls the callback; on error it raises
 * an error dialog. Factory exists so the callback can be passed into the constructor.
 */
package app.brisaria.android.presentation.profile.edit.description

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileController.ProfileUpdateResponse
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.old.activity.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditUserDescriptionViewModel(
    application: Application,
    val onDescriptionUpdated: () -> Unit,
    private val profileController: ProfileController = ProfileControllerImpl
) : AndroidViewModel(application) {

    /**
     * Declared read-only for observers; the class itself writes new values through asMutable.
     */
    val uiState: StateFlow<EditUserDescriptionUiState> = MutableStateFlow(EditUserDescriptionUiState())

    data class EditUserDescriptionUiState(
        val isShown: Boolean = false,
        val description: String = "",
        val isSubmitEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogMessage: String? = null,
        val isNoInternetErrorDialog: Boolean = false
    )

    /**
     * Submit starts disabled, so the unchanged text cannot be sent until updateDescription runs.
     */
    fun show(description: String) {
        uiState.asMutable().value = uiState.value.copy(
            isShown = true,
            description = description,
            isSubmitEnabled = false,
            isLoading = false
        )
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(
            isShown = false,
            isLoading = false
        )
    }

    /**
     * When offline, this returns before launching, so loading is never set and only the
     * no-internet flag changes.
     */
    fun submitDescription() {
        if (!validateInternetConnection()) {
            return
        }

        viewModelScope.launch {
            uiState.asMutable().value = uiState.value.copy(
                isSubmitEnabled = false,
                isLoading = true
            )

            val response = withContext(Dispatchers.IO) {
                // The description is read inside the IO block, so the text current at that moment
                // is what gets sent.
                val description = uiState.value.description
                profileController.updateProfileData(description = description)
            }

            when (response) {
                is ProfileUpdateResponse.Success -> {
                    uiState.asMutable().value = uiState.value.copy(
                        isSubmitEnabled = true,
                        isLoading = false,
                        isErrorDialog = false
                    )
                    // Hiding is a separate update after loading is cleared, so submit is already
                    // re-enabled when the dialog is next shown.
                    uiState.asMutable().value = uiState.value.copy(isShown = false)
                    // Runs only after success and after the dialog is marked hidden.
                    onDescriptionUpdated()
                }
                is ProfileUpdateResponse.Error -> {
                    // Submit is re-enabled so the user can retry, and the dialog stays open behind
                    // the error message.
                    uiState.asMutable().value = uiState.value.copy(
                        isSubmitEnabled = true,
                        isLoading = false,
                        isErrorDialog = true,
                        errorDialogMessage = response.errorMessage
                    )
                }
            }
        }
    }

    fun updateDescription(description: String) {
        uiState.asMutable().value = uiState.value.copy(
            description = description,
            isSubmitEnabled = true
        )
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

    private fun validateInternetConnection(): Boolean {
        val isOnline = Utils.isOnline(getApplication())
        // Also clears the flag when online, so a no-internet dialog left from an earlier attempt
        // is dismissed by a passing check.
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = !isOnline)
        return isOnline
    }

    class Factory(
        private val application: Application,
        private val onDescriptionUpdated: () -> Unit
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked: whatever modelClass is requested, this view model is
            // returned.
            return EditUserDescriptionViewModel(application, onDescriptionUpdated) as T
        }
    }
}
