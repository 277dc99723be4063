/*
 * Callback that, given an image id, scrolls the pager to that image's position in the UI state's
 * image list; the coordinate argument is ignored.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.foundation.pager.PagerState

import com.mapbox.mapboxsdk.geometry.LatLng

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImageSelectedAction(
    private val uiState: LocalCaptureDetailsImageEditViewModel.CaptureDetailsImageEditUiState,
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState
) : (String, LatLng) -> Unit {
    override fun invoke(id: String, latLng: LatLng) {
        val selectedImageIndex = uiState.images.indexOfFirst {
            it.id == id
        }
        // indexOfFirst returns -1 when no image has the id, so unknown ids do nothing.
        if (selectedImageIndex >= 0) {
            // scrollToPage suspends, so it has to run inside a launched coroutine.
            coroutineScope.launch {
                pagerState.scrollToPage(page = selectedImageIndex)
            }
        }
    }
}
