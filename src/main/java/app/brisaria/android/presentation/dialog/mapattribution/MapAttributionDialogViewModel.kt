/*
 * Keeps the map attribution dialog's visibility as observable state. show and hide each publish a
 * copy of the current state with isShown flipped, which collectors of uiState receive.
 */
package app.brisaria.android.presentation.dialog.mapattribution

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.brisaria.android.common.java.asMutable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MapAttributionDialogViewModel(application: Application) : AndroidViewModel(application) {
    data class MapAttributionDialogUiState(
        val isShown: Boolean = false
    )

    /**
     * Starts hidden, since isShown defaults to false.
     */
    private val _uiState = MutableStateFlow(MapAttributionDialogUiState())
    val uiState: StateFlow<MapAttributionDialogUiState>
        get() = _uiState

    fun show() {
        _uiState.asMutable().value = _uiState.value.copy(isShown = true)
    }

    fun hide() {
        _uiState.asMutable().value = _uiState.value.copy(isShown = false)
    }
}
