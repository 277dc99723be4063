/*
 * Packs a list of image files into one VRS file through VrsWriter and reports each file's outcome
 * through onFileProcessed. packImagesToVrs decodes the first image only to get the frame size for
 * the writer. writeToVrs then takes each file's bytes from onPrepareVrsSave and appends them in
 * list order, and the writer is closed last.
 */
package com.brisaria.sdk.internal.upload.util

import android.graphics.BitmapFactory
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter
import com.brisaria.sdk.logger.MAPSdkLogger
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object VrsUtils {

    private val TAG = VrsUtils::class.java.simpleName

    fun packImagesToVrs(
        images: List<File>,
        vrsFilePath: String,
        onPrepareVrsSave: (file: File) -> (ByteArray),
        onFileProcessed: (file: File, success: Boolean, e: Exception?) -> Unit
    ): File {
        val vrsFile = File(vrsFilePath)

        // An existing file at the path is returned as is and never rewritten, and its images get
        // no onFileProcessed calls.
        if (vrsFile.exists()) {
            MAPSdkLogger.v(TAG, "File $vrsFilePath exists")
            return vrsFile
        }

        // images[0] throws IndexOutOfBoundsException on an empty list.
        val image = images[0]
        val bitmap = BitmapFactory.decodeFile(image.absolutePath)
        // With no decodable first image no writer is made, every image is reported failed with the
        // same exception, and the returned File may not exist.
        if (bitmap == null) {
            MAPSdkLogger.d(TAG, "first image could not be decoded")
            val e = IOException("Image ${image.name} could not be decoded")
            images.forEach { onFileProcessed.invoke(it, false, e) }
            return vrsFile
        }

        val width = bitmap.width
        val height = bitmap.height

        val dataStreams = mutableSetOf(VrsWriter.DataStreamType.IMAGE)
        val vrsWriter = VrsWriter(vrsFilePath, width, height, dataStreams)

        writeToVrs(vrsWriter, images, onPrepareVrsSave, onFileProcessed)

        try {
            // A close failure is only logged; the File is returned either way.
            vrsWriter.close()
        } catch (e: IOException) {
            MAPSdkLogger.d(TAG, "vrs file closing error")
        }

        return vrsFile
    }

    private fun writeToVrs(
        vrsWriter: VrsWriter,
        images: List<File>,
        onPrepareVrsSave: (file: File) -> (ByteArray),
        onFileProcessed: (file: File, success: Boolean, e: Exception?) -> Unit
    ) {
        // A FileNotFoundException or IOException is reported for that file only and the loop goes
        // on; other exception types leave the loop.
        for (image in images) {
            try {
                val preparedBytes = onPrepareVrsSave(image)
                val dismImageBytes = ByteArray(preparedBytes.size)
                val buf = BufferedInputStream(ByteArrayInputStream(preparedBytes))
                buf.read(dismImageBytes, 0, dismImageBytes.size)

                // The Boolean from addImageData is passed to onFileProcessed unchanged, with a
                // null exception.
                val success = vrsWriter.addImageData(dismImageBytes, dismImageBytes.size.toLong())

                buf.close()
                MAPSdkLogger.d(TAG, "image " + image.name + " converted to VRS")
                onFileProcessed.invoke(image, success, null)
            } catch (e: FileNotFoundException) {
                onFileProcessed.invoke(image, false, e)
                MAPSdkLogger.i(TAG, "VRS conversion file not found", e)
            } catch (e: IOException) {
                onFileProcessed.invoke(image, false, e)
                MAPSdkLogger.i(TAG, "VRS conversion IOException", e)
            }
        }
    }
}
