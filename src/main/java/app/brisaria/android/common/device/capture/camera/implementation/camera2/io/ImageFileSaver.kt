/*
 * Writes JPEG bytes to a file, then stamps location and azimuth into its EXIF. saveData writes the
 * image and, for a non-empty scan list, a companion wifi text file, then closes both streams. It
 * then rewrites the image through ExifUtils and optionally makes development copies. Finally it
 * reads back the date and orientation, only to log them. Subclasses supply the bytes and target
 * file and call saveData.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2.io

import android.location.Location

import androidx.exifinterface.media.ExifInterface

import app.brisaria.android.common.device.development.DevelopmentMode
import app.brisaria.android.common.logger.BrisariaLogger

import com.brisaria.sdk.util.ExifUtils
import com.brisaria.sdk.wifi.PositionedScanResult
import com.brisaria.sdk.wifi.WifiCollectionUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlin.io.use

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Saves image data as JPEG files.
 *
 */
abstract class ImageFileSaver {

    /**
     * Writes the image and, if present, the wifi scan data next to it.
     *
     */
    @Throws(IOException::class)
    protected open fun saveData(
            captureData: ImageData,
            file: File,
            scanResults: List<PositionedScanResult>?) {

        BrisariaLogger.d(TAG, "saving ${file.absolutePath}")
        BrisariaLogger.d(TAG, "size ${captureData.image.size}")

        val output: FileOutputStream = FileOutputStream(file)
        var extraDataStream: FileOutputStream? = null

        try {
            output.write(captureData.image)
            BrisariaLogger.d(TAG, "Saved image $file, total ms from trigger:" + (System.currentTimeMillis()
                    - captureData.createdAt))
            // A null or empty list writes no wifi file; its path is derived from the image path by
            // WifiCollectionUtils.
            if (scanResults != null && !scanResults.isEmpty()) {
                extraDataStream = FileOutputStream(WifiCollectionUtils
                        .wifiDataFileNameFromImageFileName(file.absolutePath))
                val writable = WifiCollectionUtils
                        .scanResultToString(scanResults)
                BrisariaLogger.v(TAG, "Writing wifi data $writable")
                extraDataStream.write(writable
                        .toByteArray(Charsets.UTF_8))
            }

        } finally {
            // Both streams are closed before the EXIF step below, which rereads the file and needs
            // the complete image on disk.
            output.close()
            extraDataStream?.close()
        }

        // Reads the whole file into memory and overwrites it with the copy from ExifUtils that
        // carries location and azimuth.
        file.writeBytes(ExifUtils.addLocationToImage(
                file.readBytes(), captureData.location, captureData.azimuth))

        if (DevelopmentMode.multiImageMode) {
            // In development multi-image mode, 49 copies are made beside the original; for
            // photo.jpg they are photo+1.jpg through photo+49.jpg. A failed copy is logged and the
            // loop goes on.
            for (i in 1..49) {
                val folder = file.parent
                val name = file.name
                        .replace(".jpg", "+$i.jpg")
                val copy = File(folder, name)
                try {
                    copy(file, copy)
                } catch (e: IOException) {
                    BrisariaLogger.i(TAG, "Can't copy a file (dev mode)", e)
                }
            }
        }

        callOnImageSaved(file)
    }

    @Throws(IOException::class)
    private fun copy(src: File, dst: File) {
        FileInputStream(src).use { inputStream ->
            FileOutputStream(dst).use { outStream ->
                val buf = ByteArray(1024)
                var len: Int
                // Copies in 1024-byte chunks until read returns -1 at end of stream; use closes
                // both streams.
                while (inputStream.read(buf).also { len = it } > 0) {
                    outStream.write(buf, 0, len)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun callOnImageSaved(file: File) {
        // Read the date
        val dateCreated = ExifUtils.getDateCreatedFor(file.readBytes(), file.name)
        // Falls back to the current time when no creation date can be read from the EXIF.
        val time = dateCreated?.time ?: System.currentTimeMillis()

        BrisariaLogger.d(TAG, String.format("Image time: %s, , zone: %s, UTC: %s",
                DateTime(time),
                DateTime(time).zone,
                DateTime(time, DateTimeZone.UTC)))

        val path = file.absolutePath

        // And read orientation data
        val ei = ExifInterface(path)
        // ORIENTATION_UNDEFINED is returned when the tag is absent; the value is only logged.
        val orientation = ei.getAttributeInt(
                androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                androidx.exifinterface.media.ExifInterface.ORIENTATION_UNDEFINED)
        BrisariaLogger.d(TAG, String.format("image orientation = %s for file %s", orientation, path))
    }

    companion object {
        private const val TAG = "ImageFileSaver"
        /**
         * createdAt is in milliseconds on the System.currentTimeMillis clock, so the log can show
         * time elapsed since the trigger.
         */
        class ImageData(val image: ByteArray,
                        val createdAt: Long,
                        val location: Location,
                        val azimuth: Double)
    }
}
