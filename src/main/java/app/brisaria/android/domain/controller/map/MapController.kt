/*
 * Describes the map state the app keeps: the available and selected map styles and two camera
 * switches, each exposed as a StateFlow, plus a last known location read on demand. The setters
 * and updateMapStylesInBackground change that state.
 */
package app.brisaria.android.domain.controller.map

import app.brisaria.android.domain.model.map.Coordinates
import app.brisaria.android.domain.model.map.MapStyle
import kotlinx.coroutines.flow.StateFlow

interface MapController {
    val mapStyles: StateFlow<List<MapStyle>>
    val currentMapStyle: StateFlow<MapStyle>
    /**
     * Not a StateFlow, so its changes cannot be observed.
     */
    fun getLastKnownLocation(): Coordinates?
    val cameraMapNorthMode: StateFlow<Boolean>
    val cameraMapColorByAge: StateFlow<Boolean>

    fun updateCurrentStyle(mapStyle: MapStyle)
    fun updateMapStylesInBackground()
    fun saveLastKnownLocation(lastKnownLocation: Coordinates)
    fun setCameraMapNorthMode(northMode: Boolean)
    fun setCameraMapColorByAge(colorByAge: Boolean)
}
