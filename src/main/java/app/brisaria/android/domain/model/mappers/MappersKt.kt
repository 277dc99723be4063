/*
 * Maps an SDK capture and its images into an editable local capture, with defaults for absent
 * values.
 */
@file:JvmName("MappersKt")

package app.brisaria.android.domain.model.mappers

import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.EditableCaptureImpl
import app.brisaria.android.domain.model.capture.LatLng

import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYImage

import java.util.TimeZone

internal fun MLYCapture.asEditableLocalCapture(images: List<MLYImage>): EditableCaptureImpl {
    // The toCaptureState extension is in scope only inside with(LocalCapture). A null timeZone
    // falls back to the device default, and an unrecognized id yields GMT through
    // java.util.TimeZone.
    return EditableCaptureImpl(id = id, state = with(LocalCapture) { uploadState.toCaptureState() },
        captureTimestampMillis = lastModified,
        captureTimeZone = timeZone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault(),
        previewImage = previewImagePath?.let {
            // If there is no preview path, the capture gets NoImage instead of a file resource.
            Capture.Companion.ImageResource.FileBasedImageResource(it)
        } ?: Capture.Companion.ImageResource.NoImage,
        imagesNumber = imageCount,
        distance = distance,
        location = images.firstOrNull()?.let {
            // The first image supplies the location, narrowed from Double to Float. With no
            // images, location is null.
            LatLng(
                it.latitude.toFloat(),
                it.longitude.toFloat()
            )
        },
        errorCode = Capture.Companion.ErrorCode.NO_ERROR,
        images = images)
}
