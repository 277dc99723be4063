/*
 * Presents a capture object from the SDK as a domain capture, for the local captures list. The id,
 * state, image count and distance are getters, so they read the SDK object again on each access.
 * The timestamp, preview, size and error code are copied once, when the wrapper is built. The
 * location starts as null and changes only through setLocation.
 */
package app.brisaria.android.data.captures.local

import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.LatLng
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureState
import java.util.TimeZone

class LocalCapture(override val capture: MLYCapture) :
  CaptureSequence {

  override val id: String
    get() = capture.id
  override val state: Capture.Companion.CaptureState
    get() = capture.uploadState.toCaptureState()
  override val imagesNumber: Int
    get() = capture.imageCount
  override val distance: Float
    get() = capture.distance
  /**
   * Unlike the getters above, this value and the ones below are fixed at construction, so later
   * changes to the SDK object do not show here.
   */
  override val captureTimestampMillis = capture.date.time

  /**
   * Uses the device's default zone at construction time, not a zone stored with the capture.
   */
  override val captureTimeZone: TimeZone = TimeZone.getDefault()
  /**
   * A missing preview path becomes NoImage; any other path becomes a file-based image.
   */
  override val previewImage: Capture.Companion.ImageResource = capture.previewImagePath.let {
    if (it == null) {
      Capture.Companion.ImageResource.NoImage
    } else {
      Capture.Companion.ImageResource.FileBasedImageResource(it)
    }
  }

  override val sizeInBytes: Long = capture.sizeInBytes

  override val errorCode: Capture.Companion.ErrorCode = Capture.Companion.ErrorCode.NO_ERROR

  private var _location: LatLng? = null

  override val location: LatLng?
    get() = _location

  fun setLocation(location: LatLng) {
    _location = location
  }

  companion object {
    /**
     * Several SDK states can share one domain state. For example, PREPARING, CONVERTED and
     * UPLOADING all become UPLOADING, and DONE becomes PROCESSING.
     */
    fun MLYCaptureState.toCaptureState() = when (this) {
      MLYCaptureState.NONE -> Capture.Companion.CaptureState.READY_TO_UPLOAD
      MLYCaptureState.STARTED -> Capture.Companion.CaptureState.UPLOAD_PAUSED
      MLYCaptureState.QUEUED -> Capture.Companion.CaptureState.QUEUED
      MLYCaptureState.SCHEDULED -> Capture.Companion.CaptureState.WAITING_FOR_WIFI
      MLYCaptureState.PREPARING,
      MLYCaptureState.CONVERTED,
      MLYCaptureState.UPLOADING -> Capture.Companion.CaptureState.UPLOADING
      MLYCaptureState.DONE -> Capture.Companion.CaptureState.PROCESSING
      MLYCaptureState.FAILED -> Capture.Companion.CaptureState.FAILED
    }
  }
}
