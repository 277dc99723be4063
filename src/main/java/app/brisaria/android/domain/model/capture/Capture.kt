/*
 * Describes a capture in the domain model: its upload state, when it was taken and in which time
 * zone, a preview image, its image count, its distance, an optional location and an error code.
 */
package app.brisaria.android.domain.model.capture

import java.util.TimeZone

interface Capture {

    val id: String
    val state: CaptureState
    val captureTimestampMillis: Long
    val captureTimeZone: TimeZone
    val previewImage: ImageResource
    val imagesNumber: Int
    val distance: Float
    /**
     * Nullable, so callers must handle a capture without coordinates.
     */
    val location: LatLng?
    val errorCode: ErrorCode

    companion object {
        enum class CaptureState {
            READY_TO_UPLOAD,
            UPLOAD_PAUSED,
            WAITING_FOR_WIFI,
            QUEUED,
            UPLOADING,
            PROCESSING,
            PRE_PROCESSING_BACKEND,
            PROCESSING_BACKEND,
            LIVE,
            FAILED,
            FAILED_IN_PROCESSING,
        }

        /**
         * Each variant keeps its image location in uri: the file path for file images, or the
         * thumbnail URL for network images, which also carry an image id.
         */
        sealed class ImageResource private constructor(val uri: String) {

            object NoImage : ImageResource("")

            class FileBasedImageResource(
                filePath: String,
            ) : ImageResource(filePath)

            class NetworkBasedImageResource(
                thumbUrl: String,
                val imageId: String,
            ) : ImageResource(thumbUrl)
        }

        /**
         * NO_ERROR is one of the values, so errorCode itself is never null.
         */
        enum class ErrorCode {
            NO_ERROR,
            RESTRICTED_AREA,
            INVALID_GPS_DATA,
            CORRUPT_IMAGE_DATA,
            UPLOAD_UNRETRIEVABLE,
            INVALID_CAPTURE_TIME,
            IMAGE_RESOLUTION_EXCEEDS_LIMIT,
            INVALID_ZIPFILE,
            NO_FRAMES_IN_BLACKVUE,
            CAPTURE_TIME_IN_FUTURE,
            UNKNOWN,
        }
    }
}
