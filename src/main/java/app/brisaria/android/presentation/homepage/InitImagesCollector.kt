package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.sequence.MLYCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitImagesCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(captures: List<MLYCapture>) {
        BrisariaLogger.d("HomepageViewModel", "New images received")
        // Replaces the whole image list with one point list per capture, in capture order. An
        // empty capture list clears all points.
        val localImages = captures.map { capture ->
            model.imageController.getImages(capture.id).map {
                LatLng(it.latitude, it.longitude)
            }
        }
        // This runs on an IO thread: the state is written on the main thread, as the other collectors
        // write it, so neither write can undo the other (a welcome card set meanwhile stays).
        withContext(Dispatchers.Main) {
            model.uiState.asMutable().value = model.uiState.value.copy(localImages = localImages)
        }
    }
}
