/*
 * Reads capture metadata from the ".gpx" file inside a sequence directory, once, at construction,
 * and serves the stored values through the GpxWrapper getters. Each value comes from a
 * whitespace-token scan for its tag name. If the file can't be read, the tag is absent or parsing
 * fails, a default is used instead: a random UUID, the current time, values from MAPUtilsInternal,
 * or a null offset. The Factory either wraps an existing file, or first writes a minimal GPX
 * document and then reads it back, so the getters return what was just written.
 */
package com.brisaria.sdk.gpx

import com.brisaria.sdk.internal.logger.GpxWriter
import com.brisaria.sdk.internal.utils.MAPUtilsInternal
import com.brisaria.sdk.logger.MAPSdkLogger
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Scanner
import java.util.TimeZone
import java.util.UUID

class GpxWrapperImpl(sequenceFile: File) : GpxWrapper {

    private val captureKey: String

    override fun getCaptureKey() = captureKey

    private val timestamp: Long

    override fun getTimestamp() = timestamp

    private val appName: String

    override fun getAppName() = appName

    private val appVersion: String

    override fun getAppVersion() = appVersion

    override val cameraOffset: Float?

    init {
        val gpxFile = gpxFileInSequence(sequenceFile)
        // Without the tag, each wrapper built over the same file gets a different random key.
        captureKey = getStringFromGpxTag(gpxFile, TAG_MAP_SEQUENCE_UUID, UUID.randomUUID().toString())
        val currentTime: Long = System.currentTimeMillis()
        // The default is the current time in GPX format, so a missing tag parses back to
        // currentTime. A parse exception or a null result also falls through the elvis to
        // currentTime.
        timestamp = try {
            GPX_DATE_FORMAT.parse(getStringFromGpxTag(gpxFile, TAG_GPX_TIME, GPX_DATE_FORMAT.format(
              Date(currentTime))))?.time
        } catch (e: Exception) {
            MAPSdkLogger.i(TAG, "GPX time can't be parsed")
            null
        } ?: currentTime
        appName = getStringFromGpxTag(gpxFile, TAG_MAP_APP_NAME_STRING, MAPUtilsInternal.getAppName())
        appVersion = getStringFromGpxTag(gpxFile, TAG_MAP_VERSION_STRING, MAPUtilsInternal.getAppVersion())
        // The empty default stands for "no offset". A non-numeric value is logged and also yields
        // null.
        cameraOffset = getStringFromGpxTag(gpxFile, TAG_MAP_DIRECTION_OFFSET, "").let {
            if (it.isNotEmpty()) {
                try {
                    return@let it.toFloat()
                } catch (e: NumberFormatException) {
                    MAPSdkLogger.d(TAG, "can't parse bearing from GPX")
                }
            }
            null
        }
    }

    /**
     * Scanner splits on whitespace, and matching is by substring, so the first token containing
     * the tag text anywhere wins. For example,
     * "<brisaria:MAPDirectionOffset>12.5</brisaria:MAPDirectionOffset>" becomes "12.5". A value
     * with spaces in it would be cut off at the first space.
     */
    private fun getStringFromGpxTag(file: File, tag: String, def: String): String {
        var key = def
        try {
            if (file.canRead()) {
                val scanner = Scanner(file)
                while (scanner.hasNext()) {
                    val data = scanner.next()
                    if (data != null && data.contains(tag)) {
                        // strip namespace, tag name and markup, leaving the tag's value
                        key = data.replace(NS_BRISARIA.toRegex(), "").replace(tag, "")
                                .replace("<".toRegex(), "").replace(">".toRegex(), "").replace(
                                        "/".toRegex(), "")
                                .trim { it <= ' ' }
                        break
                    }
                }
                scanner.close()
            } else {
                MAPSdkLogger.d(TAG, "Can't read gpx file ")
            }
        } catch (e: FileNotFoundException) {
            MAPSdkLogger.e(TAG, "Can't find GPX file", e)
        }
        // def comes back unchanged when the file is unreadable, missing, or has no matching token.
        return key
    }

    companion object {
        private const val TAG = "GpxFileWriter"

        private fun gpxFileInSequence(sequenceFile: File): File {
            // For a directory "a/seq1" this gives "a/seq1/seq1.gpx".
            return File(sequenceFile.path + "/" + sequenceFile.name + ".gpx")
        }

        private const val NS_BRISARIA = "brisaria:"
        private const val TAG_MAP_VERSION_STRING = "MAPVersionString"
        private const val TAG_MAP_APP_NAME_STRING = "MAPAppNameString"
        private const val TAG_MAP_SEQUENCE_UUID = "MAPSequenceUUID"
        private const val TAG_MAP_DIRECTION_OFFSET = "MAPDirectionOffset"
        private const val TAG_GPX_TIME = "time"
        /**
         * The US locale and the UTC zone keep formatting and parsing independent of device
         * settings. 'Z' is a literal, not a zone pattern.
         */
        private val GPX_DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }

        object Factory {

            /**
             * Only reads. No file is created, so every value falls back to its default if the file
             * is absent.
             */
            fun createWrapper(sequenceFile: File): GpxWrapper {
                return GpxWrapperImpl(sequenceFile)
            }

            @Throws(IOException::class)
            fun createWrapper(
              sequenceFile: File, make: String, model: String, deviceUuid: String, bearing: Float?, sequenceDate: Long, sequenceKey: String,
              timeOffset: Long): GpxWrapper {
                // The file is written before the read, so the returned wrapper sees these values.
                initGpxFile(gpxFileInSequence(sequenceFile), make, model, deviceUuid, bearing, sequenceDate, sequenceKey, timeOffset)
                return createWrapper(
                  sequenceFile)
            }

            @Throws(IOException::class)
            private fun initGpxFile(gpxFile: File, make: String, model: String, deviceUuid: String, bearing: Float?, sequenceDate: Long, sequenceKey: String, timeOffset: Long) {
                // An existing file is never overwritten. The passed metadata is then ignored, and
                // the file's own tags are read.
                if (gpxFile.exists()) {
                    return
                }
                val writer = BufferedWriter(FileWriter(gpxFile))
                // The GpxWriter header serves as a format pattern. Its arguments, in order, are:
                // app name, make, model, device UUID, bearing (empty when null), two empty
                // strings, sequence key, time offset and app version.
                writer.write(String.format(Locale.US, GpxWriter(MAPUtilsInternal.getAppName(),
                  MAPUtilsInternal.getAppVersion(),
                  Date(sequenceDate)).header,
                  MAPUtilsInternal.getAppName(), make, model, deviceUuid, bearing?.toString()
                  ?: "", "", "", sequenceKey, timeOffset, MAPUtilsInternal.getAppVersion()))
                // Appends the closing trkseg, trk and gpx tags so the file ends as a complete
                // document.
                writer.write("    </trkseg>\n" + "  </trk>\n" + "</gpx>")
                writer.flush()
                writer.close()
            }
        }
    }
}
