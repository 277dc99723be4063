/*
 * Turns a captured JPEG Image into a file on disk. save calls saveInFile, which checks the format
 * and copies the first plane's bytes into an array. It then closes the Image and hands the bytes,
 * start time, location and azimuth to the inherited saveData, along with any wifi scan results.
 * Out-of-memory, illegal-state and IO failures are logged and reported as false rather than
 * thrown.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2.io

import android.graphics.ImageFormat
import android.media.Image

import app.brisaria.android.common.device.capture.capture.Capture
import app.brisaria.android.common.logger.BrisariaLogger

import com.brisaria.sdk.wifi.PositionedScanResult

import java.io.File
import java.io.IOException
import java.lang.ref.SoftReference

class CaptureSaver: ImageFileSaver() {
    /**
     * Returns true only when saveInFile completes; a capture with no location surfaces here as
     * IllegalStateException and yields false.
     */
    fun save(capture: Capture, scanResultList: List<PositionedScanResult>?): Boolean =
            try {
                saveInFile(capture, capture.file, scanResultList)
                true
            } catch (ex: OutOfMemoryError) {
                BrisariaLogger.e(TAG, "Out of memory on capture", ex)
                false
            } catch (ex: IllegalStateException) {
                BrisariaLogger.e(TAG, "Illegal state on capture", ex)
                false
            } catch (ex: IOException) {
                BrisariaLogger.e(TAG, "IO exception on capture", ex)
                false
            }

    @Throws(IllegalStateException::class, IOException::class)
    private fun saveInFile(capture: Capture, file: File, scanResultList: List<PositionedScanResult>?) {
        BrisariaLogger.d(TAG, "Saving capture id: ${capture.id}, started ${System.currentTimeMillis() - capture.startedAt} ms after capture trigger")

        val image = capture.data as Image
        val format = image.format
        require(format == ImageFormat.JPEG) { "Invalid image format: $format" }

        // use closes the Image once saving finishes or throws, releasing its buffers.
        image.use {
            val buffer = image.planes[0].buffer
            // Sized to the bytes left in the buffer, so the get below copies the whole encoded
            // JPEG.
            val bytes = ByteArray(buffer.remaining())

            // The buffer is read through a soft reference to the byte array
            val bytesRef = SoftReference(bytes)
            bytesRef.get()
                    ?.also { buffer.get(it) }
                    ?: throw IllegalStateException("Can't read image")

            saveData(ImageFileSaver.Companion.ImageData(
                    image = bytes,
                    createdAt = capture.startedAt,
                    location = capture.properties.location ?: throw IllegalStateException("Location can't be null on save"),
                    azimuth = capture.properties.azimuth), file, scanResultList)
        }

        BrisariaLogger.d(TAG, "Saved capture id: ${capture.id}")
    }

    companion object {
        private const val TAG = "CaptureSaver"
    }
}
