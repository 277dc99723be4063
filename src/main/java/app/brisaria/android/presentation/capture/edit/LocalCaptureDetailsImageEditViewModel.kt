/*
 * Holds the UI state for editing the images of a capture by merging capture data from a
 * CaptureDetailsController and the map style from a MapController into one StateFlow. On creation
 * it starts collecting both sources and starts loadCapture on the IO dispatcher, so results reach
 * the screen through the collectors rather than through return values. Rotating an image sets
 * isLoading and passes a Rotate modifier to the controller. The view can also set the loading flag
 * directly. A nested Factory builds the controller for a given capture id.
 */
package app.brisaria.android.presentation.capture.edit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.capture.CaptureDetailsController
import app.brisaria.android.domain.controller.capture.CaptureDetailsControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import app.brisaria.android.domain.model.map.MapStyle
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.brisaria.sdk.sequence.MLYImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

class LocalCaptureDetailsImageEditViewModel(
    application: Application,
    private val initialSelectedImageIndex: Int,
    private val captureController: CaptureDetailsController,
    private val mapController: MapController,
) : AndroidViewModel(application) {
    /**
     * Exposed read-only; every internal write goes through asMutable. The map style is read
     * synchronously here so the first state already carries one.
     */
    val uiState: StateFlow<CaptureDetailsImageEditUiState> =
        MutableStateFlow(
            CaptureDetailsImageEditUiState(
                initialSelectedImageIndex = initialSelectedImageIndex,
                mapStyle = mapController.currentMapStyle.value,
            ),
        )

    init {
        viewModelScope.launch {
            // collectLatest drops an unfinished update when a newer resource arrives. Only a Ready
            // resource fills capture and images, and any other resource clears them to null and an
            // empty list. isLoading is true only while Initializing, so a resource that is neither
            // Ready nor Initializing shows no spinner and no images.
            captureController.captureResource.collectLatest { captureDetailsState ->
                uiState.asMutable().update {
                    it.copy(
                        capture = (captureDetailsState as? EditableCaptureHandler.CaptureResource.Ready)?.capture,
                        images = (captureDetailsState as? EditableCaptureHandler.CaptureResource.Ready)?.capture?.images.orEmpty(),
                        isLoading = captureDetailsState is EditableCaptureHandler.CaptureResource.Initializing,
                    )
                }
            }
        }
        // The load returns nothing used here; its outcome arrives through the captureResource
        // collector above.
        viewModelScope.launch(Dispatchers.IO) {
            captureController.loadCapture()
        }
        initMapStyle()
    }

    private fun initMapStyle() {
        viewModelScope.launch {
            mapController.currentMapStyle.collectLatest { mapStyle ->
                uiState.asMutable().update { it.copy(mapStyle = mapStyle) }
            }
        }
    }

    fun rotateImage(image: MLYImage) {
        viewModelScope.launch(Dispatchers.IO) {
            uiState.asMutable().update { it.copy(isLoading = true) }
            // Always rotates LEFT, one modifier per call. isLoading stays true until a later
            // captureResource emission or displayLoading resets it.
            captureController.updateCapture(
                listOf(
                    EditableCapture.Companion.Modifier.Rotate(
                        uiState.value.capture?.id.orEmpty(),
                        image,
                        EditableCapture.Companion.Modifier.Rotate.Companion.Direction.LEFT,
                    ),
                ),
            )
        }
    }

    /**
     * Lets the view override the loading flag, for example while it renders the updated image.
     */
    fun displayLoading(displayLoading: Boolean) {
        uiState.asMutable().update { it.copy(isLoading = displayLoading) }
    }

    /**
     * Generated equals keeps StateFlow from re-emitting identical states. isLoading defaults to
     * true, so the screen starts in a loading state.
     */
    @DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.OMIT)
    data class CaptureDetailsImageEditUiState(
        val capture: EditableCapture? = null,
        val initialSelectedImageIndex: Int = 0,
        val images: List<MLYImage> = emptyList(),
        val isLoading: Boolean = true,
        val mapStyle: MapStyle,
    )

    class Factory(
        private val application: Application,
        private val captureId: String,
        private val selectedImageIndex: Int,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * The cast is unchecked because the requested modelClass is ignored and this view model is
         * always returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LocalCaptureDetailsImageEditViewModel(
                application = application,
                initialSelectedImageIndex = selectedImageIndex,
                captureController = CaptureDetailsControllerImpl.Factory.create(captureId),
                mapController = MapControllerFactory.mapController,
            ) as T
        }
    }
}
