/*
 * Saves a captured JPEG frame through the image controller. The bytes are copied out of the camera
 * Image, which is then closed; location and azimuth are written into their EXIF; the rotation is
 * read back from that EXIF; and the result is stored under the capture session id. A missing
 * image, location or id, and any thrown error, is logged and reported as false instead of
 * propagating.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2.io

import android.graphics.ImageFormat
import android.media.Image
import androidx.exifinterface.media.ExifInterface
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.development.DevelopmentMode
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.MLYControllerProvider
import com.brisaria.sdk.controler.MLYImageController
import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.util.ExifUtils
import java.io.IOException
import java.lang.ref.SoftReference

class ImageDataStoreSaver(
    captureDataStore: ImagesDataStore
) : ImageSaver {
    companion object {
        const val TAG = "ImageDataStoreSaver"
        const val MIME_TYPE_JPEG = "image/jpeg"
    }

    /**
     * Number of records stored per capture; outside multi-image development mode it is 1, so the
     * extra-copy loop below does nothing.
     */
    private val imagesPerCapture = if (DevelopmentMode.multiImageMode) {
        DevelopmentMode.multiImageAmount
    } else {
        1
    }

    private val imageController: MLYImageController =
        MLYControllerProvider.provideMLYImageController().value

    /**
     * Returns true only when the image bytes and id are present and every saveImage call completed
     * without throwing.
     */
    override suspend fun save(
        image: CaptureImage,
        captureId: String
    ): Boolean = try {
        image.data?.getImageBytes()?.let { imageData ->
            val imageLocation = image.properties.location
                ?: throw IllegalStateException("Location can't be null on save")
            // A missing location has already thrown IllegalStateException, caught below, so no
            // EXIF work happens without one; the tagged array is what gets parsed and saved.
            val capturedImageData = ExifUtils.addLocationToImage(
                imageData,
                imageLocation,
                image.properties.azimuth
            )
            val filename = image.file.name
            // The time the capture was triggered, which the file name also gives.
            val dateTaken = image.properties.timeOfCapture
            // Orientation comes from the EXIF of the already tagged bytes, as 0, 90, 180 or 270
            // degrees.
            val orientation = ExifInterface(capturedImageData.inputStream()).rotationDegrees

            image.id?.let { id ->
                imageController.saveImage(
                    captureSessionId = captureId,
                    brisariaId = id,
                    timestamp = dateTaken,
                    filename = filename,
                    mimeType = MIME_TYPE_JPEG,
                    imageData = capturedImageData,
                    latitude = image.properties.location?.latitude ?: 0.0,
                    longitude = image.properties.location?.longitude ?: 0.0,
                    bearing = image.properties.location?.bearing ?: 0.0f,
                    orientation = orientation
                )
                // In multi-image development mode, extra copies are saved with an index prefix
                (1..<imagesPerCapture).forEach {
                    // Example: with multiImageAmount 3, the range 1..<3 adds ids prefixed "1-" and
                    // "2-" with matching file name prefixes, all sharing the same bytes.
                    imageController.saveImage(
                        captureSessionId = captureId,
                        brisariaId = "$it-$id",
                        timestamp = dateTaken,
                        filename = "$it-$filename",
                        mimeType = MIME_TYPE_JPEG,
                        imageData = capturedImageData,
                        latitude = image.properties.location?.latitude ?: 0.0,
                        longitude = image.properties.location?.longitude ?: 0.0,
                        bearing = image.properties.location?.bearing ?: 0.0f,
                        orientation = orientation
                    )
                }
                true
            } ?: {
                BrisariaLogger.i(TAG, "Capture id is null")
                false
            }()
        } ?: {
            BrisariaLogger.i(TAG, "Image is null")
            false
        }()
    } catch (outOfMemoryError: OutOfMemoryError) {
        BrisariaLogger.e(TAG, "Out of memory on capture", outOfMemoryError)
        false
    } catch (illegalStateException: IllegalStateException) {
        BrisariaLogger.e(TAG, "Illegal state on capture", illegalStateException)
        false
    } catch (ioException: IOException) {
        BrisariaLogger.e(TAG, "IO exception on capture", ioException)
        false
    } catch (e: Exception) {
        BrisariaLogger.e(TAG, "Exception while saving capture", e)
        false
    }

    /**
     * Accepts only JPEG images, whose compressed data sits in the first plane; use closes the
     * Image after copying, even if the copy fails.
     */
    private fun Image.getImageBytes(): ByteArray {
        require(format == ImageFormat.JPEG) { "Invalid image format: $format" }
        return use {
            val byteBuffer = it.planes[0].buffer
            val bytesReference = SoftReference(ByteArray(byteBuffer.remaining()))
            (bytesReference.get() ?: error("Can't read image")).apply {
                // The bulk get copies every remaining byte into the array and moves the buffer
                // position to its limit.
                byteBuffer[this]
            }
        }
    }
}
