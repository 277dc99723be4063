/*
 * Lets the map style picker read the available styles and the current style, and change it. Every
 * call goes to the MapController taken from MapControllerFactory.
 */
package app.brisaria.android.presentation.map

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.map.MapStyle

import kotlinx.coroutines.flow.StateFlow

class MapStyleSelectionViewModel(application: Application) :
    AndroidViewModel(application) {

    private val mapController: MapController = MapControllerFactory.mapController
    val mapStyles: StateFlow<List<MapStyle>> = mapController.mapStyles
    val currentMapStyle: StateFlow<MapStyle> = mapController.currentMapStyle

    /**
     * The new style appears in currentMapStyle only when the controller emits it.
     */
    fun updateCurrentMapStyle(newStyle: MapStyle) = mapController.updateCurrentStyle(newStyle)
}
