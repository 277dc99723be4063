/*
 * Holds the theme selection screen's state: a state flow seeded with the controller's current
 * theme list and selection, whose selection is then kept in step by collecting the controller's
 * selected theme in viewModelScope. Choosing a theme only forwards it to the controller, and the
 * UI state changes when the controller emits. The nested factory supplies the shared controller
 * instance.
 */
package app.brisaria.android.presentation.theme

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.theme.BrisariaTheme
import app.brisaria.android.domain.controller.theme.ThemeController
import app.brisaria.android.domain.controller.theme.ThemeControllerImpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ThemeSelectionViewModel(
    application: Application,
    val themeController: ThemeController,
) : AndroidViewModel(application = application) {
    /**
     * The theme list is captured once here and never updated; only selectedTheme changes later.
     */
    val uiState: StateFlow<ThemeSelectionUiState> =
        MutableStateFlow(ThemeSelectionUiState(themeController.themeList.value, themeController.selectedTheme.value))

    init {
        // Keep the selected theme in the UI state in sync with the controller.
        viewModelScope.launch {
            themeController.selectedTheme.collect {
                uiState.asMutable().value = uiState.value.copy(selectedTheme = it)
            }
        }
    }

    class Factory(private val application: Application) : ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ThemeSelectionViewModel(
                application = application,
                themeController = ThemeControllerImpl.getInstance(),
            ) as T
        }
    }

    /**
     * Runs in viewModelScope, so the call is tied to the view model's lifetime.
     */
    fun selectTheme(theme: BrisariaTheme) {
        viewModelScope.launch {
            themeController.setBrisariaTheme(theme)
        }
    }

    data class ThemeSelectionUiState(
        val themes: List<BrisariaTheme>,
        val selectedTheme: BrisariaTheme,
    )
}
