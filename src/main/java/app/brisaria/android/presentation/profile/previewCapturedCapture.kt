/*
 * Picks the capture to preview from an already sorted list and, for a local capture, takes its
 * location from its first image before publishing it in the UI state.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import kotlinx.coroutines.flow.update

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.previewCapturedCapture(capturesSorted: List<Capture>) {
   // First capture that is live with a known location or still waiting for or in upload.
   val capture: Capture? = capturesSorted.filter {
      (it.state == Capture.Companion.CaptureState.LIVE && it.location != null) ||
         it.state == Capture.Companion.CaptureState.READY_TO_UPLOAD ||
         it.state == Capture.Companion.CaptureState.QUEUED ||
         it.state == Capture.Companion.CaptureState.WAITING_FOR_WIFI ||
         it.state == Capture.Companion.CaptureState.UPLOADING ||
         it.state == Capture.Companion.CaptureState.UPLOAD_PAUSED
   }.getOrNull(0)
   // Only local captures get their location from their first image; with no images, the capture
   // keeps the location it had.
   if (capture is LocalCapture) {
      val images = imageController.getImages(capture.id)
      val image = images.getOrNull(0)
      if (image != null) {
         val location = LatLng(image.latitude.toFloat(), image.longitude.toFloat())
         capture.setLocation(location)
      }
   }

   // When no capture matches, the result is null, and that clears the preview.
   this.uiState.asMutable().update { it.copy(previewedCapture = capture) }
}
