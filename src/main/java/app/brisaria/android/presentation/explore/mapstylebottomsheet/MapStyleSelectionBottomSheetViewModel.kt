/*
 * Holds the bottom sheet's UI state: the map controller's style list, its current style and a
 * shown flag. The init block starts two collectors that copy controller updates into the state.
 * updateCurrentMapStyle sets the selection locally and forwards it to the controller only when the
 * styleUrl differs. show and hide flip the flag.
 */
package app.brisaria.android.presentation.explore.mapstylebottomsheet

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.map.MapStyle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MapStyleSelectionBottomSheetViewModel(application: Application) : AndroidViewModel(application) {
    private val mapController = MapControllerFactory.mapController

    /**
     * Exposed as read-only but built as a MutableStateFlow, so writes go through asMutable(). The
     * starting items and selection are snapshots of the controller's flows at construction.
     */
    val uiState: StateFlow<MapStyleSelectionBottomSheetUiState> =
        MutableStateFlow(
            MapStyleSelectionBottomSheetUiState(
                items = mapController.mapStyles.value,
                selected = mapController.currentMapStyle.value,
            ),
        )

    init {
        viewModelScope.launch {
            // Each copy keeps the other fields, so a new list does not reset the selection or the
            // shown flag.
            mapController.mapStyles.collectLatest { items ->
                uiState.asMutable().value = uiState.value.copy(items = items)
            }
        }
        viewModelScope.launch {
            mapController.currentMapStyle.collectLatest { selected ->
                uiState.asMutable().value = uiState.value.copy(selected = selected)
            }
        }
    }

    fun updateCurrentMapStyle(newStyle: MapStyle) {
        uiState.asMutable().value = uiState.value.copy(selected = newStyle)
        // Compares by styleUrl, so picking a style with the same URL as the current one makes no
        // controller call.
        if (uiState.value.selected.styleUrl != mapController.currentMapStyle.value.styleUrl) {
            mapController.updateCurrentStyle(uiState.value.selected)
        }
    }

    fun show() {
        uiState.asMutable().value = uiState.value.copy(isShown = true)
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false)
    }

    /**
     * isShown defaults to false, so the sheet starts hidden until show() is called.
     */
    data class MapStyleSelectionBottomSheetUiState(
        val isShown: Boolean = false,
        val items: List<MapStyle>,
        val selected: MapStyle,
    )
}
