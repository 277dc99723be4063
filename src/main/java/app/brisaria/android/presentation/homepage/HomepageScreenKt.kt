package app.brisaria.android.presentation.homepage

import android.content.Context
import app.brisaria.android.domain.model.capture.Capture
import com.brisaria.app.R

// Maps a capture error code to the string resource that describes the failed capture,
// and returns that text.
private fun getFailedCaptureMessage(context: Context, errorCode: Capture.Companion.ErrorCode): String {
    // Any error code not listed here, including ones added to ErrorCode later, falls back to the
    // generic re-upload message, so no code is left without text.
    val resId = when (errorCode) {
        Capture.Companion.ErrorCode.RESTRICTED_AREA -> R.string.failed_capture_restricted_area
        Capture.Companion.ErrorCode.INVALID_GPS_DATA -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.INVALID_CAPTURE_TIME -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.CORRUPT_IMAGE_DATA -> R.string.failed_capture_corupt_image_data
        Capture.Companion.ErrorCode.IMAGE_RESOLUTION_EXCEEDS_LIMIT -> R.string.failed_capture_image_resolution_exceeds_limits
        Capture.Companion.ErrorCode.NO_FRAMES_IN_BLACKVUE -> R.string.failed_capture_no_frames_in_balckvue
        Capture.Companion.ErrorCode.CAPTURE_TIME_IN_FUTURE -> R.string.failed_capture_time_in_future
        else -> R.string.failed_capture_generic_reupload
    }
    // The text is resolved through the given context, so it follows that context's current locale.
    return context.getString(resId)
}
