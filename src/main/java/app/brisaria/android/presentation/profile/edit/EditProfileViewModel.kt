/*
 * Keeps the edit-profile screen state in a StateFlow that is filled from the profile controller's
 * profile flow. When the view model is created, it starts collecting that flow in viewModelScope.
 * Each non-null profile is copied into the state, with missing optional fields turned into empty
 * strings and loading switched off. The nested factory builds the view model with the default
 * controller.
 */
package app.brisaria.android.presentation.profile.edit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EditProfileViewModel(
    application: Application,
    private val profileController: ProfileController = ProfileControllerImpl
) : AndroidViewModel(application) {
    /**
     * Starts in the loading state with empty fields until the first non-null profile arrives.
     */
    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState

    init {
        initProfile()
    }

    private fun initProfile() {
        viewModelScope.launch {
            profileController.profileFlow.collectLatest {
                // A null profile is skipped, so the state keeps its last values, and stays loading
                // if no profile has arrived yet.
                if (it != null) {
                    _uiState.value = _uiState.value.copy(
                        username = it.name,
                        email = it.email ?: "",
                        description = it.about ?: "",
                        avatarUrl = it.avatarURL ?: "",
                        isLoading = false
                    )
                }
            }
        }
    }

    data class EditProfileUiState(
        val username: String = "",
        val email: String = "",
        val description: String = "",
        val avatarUrl: String = "",
        val isLoading: Boolean = true
    )

    class Factory(private val application: Application) :
        ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns an EditProfileViewModel for any requested class and always uses the default
            // ProfileControllerImpl.
            return EditProfileViewModel(application) as T
        }
    }
}
