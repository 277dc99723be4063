/*
 * Shows one locally stored capture on a map and lets the user upload it or open one of its images.
 * The ViewModel collects two flows into a single CaptureDetailsUiState. The capture controller's
 * resource sets the loading flag, the date, the capture and the map position. The map controller
 * supplies the style. The collectors start in init before loadCapture runs on the IO dispatcher.
 * Factory wires in a capture controller for a given capture id.
 */
package app.brisaria.android.presentation.capture.map

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.brisaria.android.domain.controller.capture.CaptureDetailsController
import app.brisaria.android.domain.controller.capture.CaptureDetailsControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.toMapboxLatLng

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.mapbox.mapboxsdk.geometry.LatLng

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class LocalCaptureDetailsMapViewModel(
    application: Application,
    private val captureController: CaptureDetailsController,
    private val navController: LocalCaptureDetailsMapNavController,
    private val mapController: MapController = MapControllerFactory.mapController,
    private val settingsController: SettingsController = SettingsControllerImpl.getInstance()
) : AndroidViewModel(application) {

    /**
     * Seeds the state from the current map style and the login status at construction time.
     * Nothing below updates isLoggedIn afterwards.
     */
    private val _uiState = MutableStateFlow(
        CaptureDetailsUiState(
            isLoading = false,
            date = null,
            mapStyle = mapController.currentMapStyle.value,
            editableCapture = null,
            position = null,
            isLoggedIn = UserStateControllerImpl.isLoggedIn()
        )
    )

    val uiState: StateFlow<CaptureDetailsUiState> = _uiState

    init {
        viewModelScope.launch {
            // collectLatest restarts on each new resource. Every state other than Ready clears the
            // capture and date and sets position to LatLng(0.0, 0.0). isLoading is true only for
            // Initializing.
            captureController.captureResource.collectLatest {
                val editableCapture =
                    (it as? EditableCaptureHandler.CaptureResource.Ready)?.capture

                _uiState.value =
                    _uiState.value.copy(
                        isLoading = it is EditableCaptureHandler.CaptureResource.Initializing,
                        date = editableCapture?.captureTimestampMillis,
                        editableCapture = editableCapture,
                        position = editableCapture
                            ?.location
                            ?.toMapboxLatLng()
                            ?: LatLng(0.0, 0.0)
                    )
            }
        }

        // Loading happens off the main thread. It is launched after the collector above so that
        // its results flow back through captureResource into the state.
        viewModelScope.launch(Dispatchers.IO) {
            captureController.loadCapture()
        }

        initMapStyle()
    }

    private fun initMapStyle() {
        viewModelScope.launch {
            mapController.currentMapStyle.collectLatest { mapStyle ->
                _uiState.value = _uiState.value.copy(mapStyle = mapStyle)
            }
        }
    }

    /**
     * Returns without doing anything when no user is logged in or no organization is active.
     */
    fun upload() {
        val user = (UserStateControllerImpl.userStateFlow.value as? UserState.LoggedIn)?.user ?: return

        val organization =
            OrganizationControllerImpl.activeOrganization.value ?: return

        // Runs in the application-wide scope rather than viewModelScope. The upload therefore
        // keeps going after navigateBack closes this screen. Navigation does not wait for the
        // upload to finish or check whether it succeeded.
        BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            captureController.upload(
                user = user,
                organization = organization,
                conditions = CaptureUploader.UploadConditions(true, false),
                useSDCard = settingsController.useSdCard.value
            )
        }

        navController.navigateBack()
    }

    /**
     * Position is cleared before the capture check, so it becomes null even when no capture has
     * loaded yet.
     */
    fun selectImage(id: String) {
        _uiState.value = _uiState.value.copy(position = null)
        val capture = _uiState.value.editableCapture ?: return

        // indexOfFirst yields -1 when no image has this id, and that -1 is passed on unchanged.
        val imageIndex = capture.images.indexOfFirst { image -> image.id == id }

        navController.navigateToCaptureImageDetails(
            captureId = capture.id,
            index = imageIndex
        )
    }

    /**
     * toString is left out, while equals and hashCode are kept. The StateFlow therefore still
     * skips assigning a state equal to the current one.
     */
    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
    data class CaptureDetailsUiState(
        val isLoading: Boolean = false,
        val date: Long? = null,
        val mapStyle: MapStyle,
        val editableCapture: EditableCapture? = null,
        val position: LatLng? = null,
        val isLoggedIn: Boolean = true
    )

    /**
     * Carries the capture id and navigation controller needed to build the ViewModel, since the
     * provider cannot pass them itself.
     */
    class Factory(
        private val application: Application,
        private val captureId: String,
        private val navController: LocalCaptureDetailsMapNavController
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always returns this ViewModel type through an unchecked cast.
            // Each call builds a capture controller for captureId.
            return LocalCaptureDetailsMapViewModel(
                application,
                CaptureDetailsControllerImpl.Factory.create(captureId),
                navController
            ) as T
        }
    }
}
