/*
 * Holds the camera screen's map state for the UI. At construction it starts collecting captures on
 * the IO dispatcher and turns each capture into the latitude/longitude list of its images,
 * publishing the result in sequencesOfImages. The colour-by-age and north-mode flags are the map
 * controller's own flows, and the toggles write the negated current value back through that
 * controller. Map style and blocked addresses are read fresh on each access rather than observed.
 */
package app.brisaria.android.presentation.camera.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.blockedaddress.BlockedAddressesControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress
import app.brisaria.android.domain.model.map.MapStyle
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.controler.MLYCaptureControllerImpl
import com.brisaria.sdk.controler.MLYImageControllerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {

    private val mapController: MapController = MapControllerFactory.mapController

    /**
     * Starts as an empty list and is written only by the collector in init through asMutable, so
     * readers see it only as a StateFlow.
     */
    val sequencesOfImages: StateFlow<List<List<LatLng>>> = MutableStateFlow(listOf<List<LatLng>>())

    val cameraMapColorByAge: StateFlow<Boolean> = mapController.cameraMapColorByAge
    val cameraMapNorthMode: StateFlow<Boolean> = mapController.cameraMapNorthMode

    private val capturesController = MLYCaptureControllerImpl()
    private val imageController = MLYImageControllerImpl()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // stateIn suspends until the first captures list arrives, and as a StateFlow it skips
            // a value equal to the one it already holds.
            val capturesFlow = capturesController.getCapturesAsFlow().stateIn(viewModelScope)
            // collectLatest cancels a block still mapping an older list, at its next suspension
            // point, when a newer list arrives. For example, two captures with three and zero
            // images yield [[p1, p2, p3], []].
            capturesFlow.collectLatest {
                // One list of image positions per capture
                sequencesOfImages.asMutable().value = it.map { capture ->
                    val images = imageController.getImages(capture.id)
                    images.map { image ->
                        LatLng(image.latitude, image.longitude)
                    }
                }
            }
        }
    }

    /**
     * A snapshot of the controller's current style, so reading it again is needed to see a change.
     */
    val currentMapStyle: MapStyle
        get() = mapController.currentMapStyle.value

    val blockedAddresses: Array<BlockedAddress>
        get() = BlockedAddressesControllerImpl.blockedAddresses.value

    /**
     * Reads the flag at call time and writes its opposite, so two calls in a row restore the
     * original value once the controller has applied the first.
     */
    fun toggleCameraMapColorByAge() {
        mapController.setCameraMapColorByAge(!cameraMapColorByAge.value)
    }

    fun toggleCameraMapNorthMode() {
        mapController.setCameraMapNorthMode(!cameraMapNorthMode.value)
    }
}
