package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCapturesCollectedAction(
	capturesSorted: List<Capture>,
	model: HomepageViewModel,
) {
	// Keep only captures that are live with a location or pending upload
	val filtered =
		capturesSorted.filter {
			((it.state == Capture.Companion.CaptureState.LIVE && it.location != null) ||
				it.state == Capture.Companion.CaptureState.READY_TO_UPLOAD ||
				it.state == Capture.Companion.CaptureState.QUEUED ||
				it.state == Capture.Companion.CaptureState.WAITING_FOR_WIFI ||
				it.state == Capture.Companion.CaptureState.UPLOADING ||
				it.state == Capture.Companion.CaptureState.UPLOAD_PAUSED)
		}
	// capturesSorted must already be in preview order; the first kept capture is shown, or null
	// when none pass the filter.
	val previewedCapture = filtered.getOrNull(0)
	// Only a LocalCapture gets its location taken from its first image, narrowed to Float; with no
	// images its location stays as it was.
	if (previewedCapture is LocalCapture) {
		model.imageController
			.getImages(previewedCapture.id)
			.getOrNull(0)
			?.let { image ->
				previewedCapture.setLocation(
					LatLng(
						latitude = image.latitude.toFloat(),
						longitude = image.longitude.toFloat(),
					))
			}
	}
	// Written on the main thread, as the other collectors write the state, so that no write undoes another.
	withContext(Dispatchers.Main) {
		model.uiState.asMutable().value =
			model.uiState.value
				.copy(
					previewedCapture = previewedCapture,
				)
	}
}
