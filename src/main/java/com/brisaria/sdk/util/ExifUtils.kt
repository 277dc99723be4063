/*
 * Reads and writes image EXIF metadata through ExifInterface. It stamps capture images with GPS
 * tags and a JSON object stored in the image description tag, reads a Location back from the GPS
 * tags, derives a creation date from a file name or EXIF dates, and rotates images by changing the
 * orientation tag. addCaptureProperties calls initDescription to load any JSON already present,
 * merges the capture fields into that map, serializes it with the shared Gson and saves in place
 * before returning the file's bytes. The location readers need both the image-direction tag and a
 * valid latitude/longitude, and turn the rational direction string into degrees through
 * convertToDegree.
 */
package com.brisaria.sdk.util

import android.annotation.SuppressLint
import android.location.Location
import androidx.annotation.VisibleForTesting
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.brisaria.sdk.internal.capture.UploadCaptureProperties
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt

@SuppressLint(
    "AndroidLint",
    "ExifInterface",
    "BadMethodUse-java.util.Locale.getDefault",
    "BadMethodUse-java.lang.System.currentTimeMillis",
    "BadMethodUse-java.util.UUID.randomUUID",
    "BadMethodUse-java.io.File.getAbsolutePath",
    "StringFormatUse",
    "EmptyGenericType",
    "NotAccessedPrivateField",
)
/**
 * Instance methods keep no fields and work on one image per call; the companion holds the JSON
 * keys, date patterns, the one Gson instance and the static helpers.
 */
class ExifUtils {

    /**
     * Fetches current EXIF description field value or initialise an empty map, so it can be enriched with Brisaria information
     */
    @VisibleForTesting
    fun initDescription(exif: ExifInterface): MutableMap<String, Any?> {
        // Starts empty so a missing, blank or unparsable description yields an empty map that the
        // caller fills from scratch.
        var description: MutableMap<String, Any?> = HashMap()

        val exifDescriptionTag = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)

        if (exifDescriptionTag != null && exifDescriptionTag.isNotEmpty()) {
            try {
                // Gson is given the HashMap class, so numbers come back as Double and nested
                // objects as Gson's own map type; callers overwrite entries rather than read them
                // as typed values.
                description = gson.fromJson(exifDescriptionTag, description.javaClass)
            } catch (e: JsonSyntaxException) {
                // On malformed JSON the old text is only logged; the empty map means the tag saved
                // later replaces it entirely.
                MAPSdkLogger.d(
                    TAG,
                    String.format(
                        "couldn't parse EXIF_TAG_IMAGE_DESCRIPTION description [%s], overwriting.",
                        exifDescriptionTag,
                    ),
                )
            }
        }

        return description
    }

    /**
     * This method returns a byte array with the provided image bytes decorated with standard Brisaria
     * EXIF values.
     *
     * @param image                    image file to add EXIF to
     * @param uploadCaptureProperties  GPS location and other metadata for image(s)
     * @param name                     filename that should be used to generate exif tags
     * @return a byte[] containing the decorated image
     */
    fun addCaptureProperties(
        image: File,
        uploadCaptureProperties: UploadCaptureProperties,
        name: String?,
    ): ByteArray {
        // Opened from the file so saveAttributes at the end can rewrite it in place; the caller's
        // file itself is modified.
        val exif = ExifInterface(image)

        val picAzimuth = uploadCaptureProperties.azimuth
        // Azimuth is stored as a rational over 100, e.g. 123.456 becomes "12346/100", which
        // getLocationFor later reads back as a bearing of 123.46.
        exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, toDividerString(picAzimuth))

        val description: MutableMap<String, Any?> = initDescription(exif)
        val acc: MutableMap<String, Any?> = HashMap()

        // Indexes 0 to 2 are read, so a present accelerometer array must hold at least three
        // values; when it is absent the vector is saved as an empty object.
        uploadCaptureProperties.accelerometer?.let {
            acc["x"] = it[0]
            acc["y"] = it[1]
            acc["z"] = it[2]
        }

        val location = uploadCaptureProperties.location
        // Location values go both into the JSON and, through setGpsInfo, into the standard GPS
        // tags; without a location neither is written, and any such keys from an earlier
        // description keep their old values.
        location?.let {
            description[LOCATION_LATITUDE_TAG] = it.latitude
            description[LOCATION_LONGITUDE_TAG] = it.longitude
            description[LOCATION_ALTITUDE_TAG] = it.altitude
            description[LOCATION_ACCURACY_MASTER_TAG] = it.accuracy

            exif.setGpsInfo(it)
        }

        description[HEADING_TAG] = picAzimuth
        description[BRISARIA_PHOTO_USER_TAG] = uploadCaptureProperties.userKey
        description[BRISARIA_PHOTO_HASH_TAG] = uploadCaptureProperties.uploadHash
        // A new random UUID is written on every call, so decorating the same file twice gives it a
        // new photo id.
        description[BRISARIA_PHOTO_UUID_TAG] = UUID.randomUUID().toString()
        // These optional fields are set only when present, so values from a previously stored
        // description survive when they are null.
        uploadCaptureProperties.cameraUUID?.let { description[BRISARIA_CAMERA_UUID] = it }
        uploadCaptureProperties.appName?.let { description[BRISARIA_APP_NAME_TAG] = it }
        uploadCaptureProperties.appVersion?.let { description[BRISARIA_VERSION_TAG] = it }

        // Capture time is formatted in UTC with the yyyy_MM_dd_HH_mm_ss_SSS pattern, so 5 ms past
        // midnight UTC ends in _00_00_00_005; the device zone is stored separately below.
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val captureDateFormat = SimpleDateFormat(captureEXIFDateFormatString, Locale.US)
        captureDateFormat.timeZone = utcTimeZone
        description[BRISARIA_CAPTURE_TIME_TAG] = captureDateFormat.format(Date(uploadCaptureProperties.timeOfCapture))
        // The display name depends on the default zone and locale, so the same capture can record
        // different strings on different devices.
        description[BRISARIA_TIME_ZONE_TAG] =
            TimeZone.getDefault().getDisplayName(Locale.getDefault())
        description[BRISARIA_CAMERA_MODE_TAG] = ""
        description[BRISARIA_AUTO_FOCUS_MODE_TAG] = "AUTO" // FIXME: don't hardcode
        description[BRISARIA_AUTO_FOCUS_DISTANCE_TAG] = "0.0" // FIXME: don't hardcode

        val panoProps = mapOf(
            "is_pano" to false,
        )
        description[BRISARIA_PANOPROPERTIES_TAG] = panoProps

        // remove organization-dependent description tags
        description.remove(MAP_SETTINGS_PROJECT)
        description.remove(MAP_SETTINGS_PROJECT_NAME)
        description.remove(MAP_SETTINGS_ORGANIZATION_KEY)
        description.remove(MAP_SETTINGS_ORGANIZATION_PRIVATE)

        // organization-related tags
        val uploadOrganization:MAPOrganization? = uploadCaptureProperties.organization
        if (uploadOrganization != null) {
            description[MAP_SETTINGS_ORGANIZATION_PRIVATE] = uploadOrganization.isPrivate_repository
            description[MAP_SETTINGS_ORGANIZATION_KEY] = uploadOrganization.orgKeyForUpload
        }
        // sequenceUUID here and the filename below are written even when null; Gson's default
        // toJson leaves null map entries out, so a null also drops any earlier value for that key.
        description[BRISARIA_PHOTO_SEQUENCE_UUID_TAG] = uploadCaptureProperties.sequenceUUID

        // Make and model come from the image's own EXIF tags, with "unknown" when a tag is
        // missing.
        val model: String = exif.getAttribute(ExifInterface.TAG_MODEL) ?: "unknown"
        val manuf: String = exif.getAttribute(ExifInterface.TAG_MAKE) ?: "unknown"

        description[BRISARIA_DEVICE_MODEL_TAG] = model
        description[BRISARIA_DEVICE_MAKE_TAG] = manuf

        description[ACCELEROMETER_VECTOR_TAG] = acc
        description[BRISARIA_FILENAME_TAG] = name

        // The whole map becomes one JSON string in the image description tag, and the full string
        // is logged at debug level.
        val descriptionTag = gson.toJson(description)
        MAPSdkLogger.d(TAG, String.format("EXIF description tag: %s", descriptionTag))
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, descriptionTag)
        // The file is rewritten on disk before its bytes are read back, so the returned array
        // already contains the new tags.
        exif.saveAttributes()
        return image.readBytes()
    }

    /**
     * Fetches [Location] from requested image file.
     *
     * @param image [File] image to be scanned.
     * @return [Location] if [image] contains metadata, else `null`.
     */
    fun getLocationFor(image: File): Location? {
        // Reads the whole file into memory and delegates; a missing file or missing GPS data gives
        // null instead of an exception.
        return try {
            getLocationFor(image.readBytes())
        } catch (e: FileNotFoundException) {
            MAPSdkLogger.w(TAG, "File not found while read", e)
            return null
        } catch (e: IllegalStateException) {
            MAPSdkLogger.w(TAG, "IllegalState while read getting location", e)
            null
        }
    }

    /**
     * Fetches [Location] from requested image bytes.
     *
     * @param image [ByteArray] image to be scanned.
     * @return [Location] read from the metadata of [image].
     * @throws IllegalStateException if [image] has no GPS direction or valid lat/long.
     */
    fun getLocationFor(image: ByteArray): Location {
        MAPSdkLogger.v(TAG, "parsing location for a file")
        // The stream only feeds reading; nothing is saved back to the bytes.
        val exif = ExifInterface(ByteArrayInputStream(image))

        val gpsDirectionTag = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION)
        val coords = exif.latLong

        if (gpsDirectionTag == null) {
            throw IllegalStateException("Image doesn't have GPS attribute")
        }

        if (coords == null) {
            throw IllegalStateException("Exif lat/long is invalid")
        }

        val parsedLocation = Location("EXIF")
        parsedLocation.latitude = coords[0]
        parsedLocation.longitude = coords[1]
        // The bearing is parsed from the rational direction string, e.g. "9000/100" gives 90.0.
        parsedLocation.bearing = convertToDegree(gpsDirectionTag)

        // Altitude is 0.0 when the altitude tags are absent.
        val altitude = exif.getAltitude(0.0)
        MAPSdkLogger.v(TAG, "altitude is $altitude")
        parsedLocation.altitude = altitude

        return parsedLocation
    }

    /**
     * Fetches [Location] from requested EXIF data.
     *
     * @param exif [ExifInterface] EXIF data to be scanned.
     * @return [Location] read from [exif].
     * @throws IllegalStateException if [exif] has no GPS direction or valid lat/long.
     */
    fun getLocationFor(exif: ExifInterface): Location {
        // Same checks and conversion as the byte-array overload, for callers that already hold an
        // opened ExifInterface.
        val gpsDirectionTag = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION)
        val coords = exif.latLong

        if (gpsDirectionTag == null) {
            throw IllegalStateException("Image doesn't have GPS attribute")
        }

        if (coords == null) {
            throw IllegalStateException("Exif lat/long is invalid")
        }

        val parsedLocation = Location("EXIF")
        parsedLocation.latitude = coords[0]
        parsedLocation.longitude = coords[1]
        parsedLocation.bearing = convertToDegree(gpsDirectionTag)

        val altitude = exif.getAltitude(0.0)
        MAPSdkLogger.v(TAG, "altitude is $altitude")
        parsedLocation.altitude = altitude

        return parsedLocation
    }

    companion object {
        /**
         * 270 is the EXIF tag number of ImageDescription, the tag that carries the JSON
         * description.
         */
        const val IMAGE_DESCRIPTION_FIELD_TAG = 270
        private const val TAG = "ExifUtils"

        /**
         * Keys that depend on the upload's organization; addCaptureProperties removes all four and
         * adds back only the organization pair.
         */
        private const val MAP_SETTINGS_PROJECT = "MAPSettingsProject"
        private const val MAP_SETTINGS_PROJECT_NAME = "MAPSettingsProjectName"
        private const val MAP_SETTINGS_ORGANIZATION_PRIVATE = "MAPPrivate"
        private const val MAP_SETTINGS_ORGANIZATION_KEY = "MAPOrganizationKey"

        // A UserComment tag value that identifies the originating app, not used anymore
        private const val BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE =
            "Brisaria android app image"

        /**
         * Keys inside the JSON description object written by addCaptureProperties.
         */
        private const val LOCATION_LATITUDE_TAG = "MAPLatitude"
        private const val LOCATION_LONGITUDE_TAG = "MAPLongitude"
        private const val LOCATION_ALTITUDE_TAG = "MAPAltitude"
        private const val LOCATION_ACCURACY_MASTER_TAG = "MAPGPSAccuracyMeters"
        private const val HEADING_TAG = "MAPCompassHeading"
        private const val BRISARIA_PHOTO_USER_TAG = "MAPSettingsUserKey"
        private const val BRISARIA_PHOTO_UUID_TAG = "MAPPhotoUUID"
        private const val BRISARIA_CAMERA_UUID = "MAPCameraUUID"
        private const val BRISARIA_APP_NAME_TAG = "MAPAppNameString"
        private const val BRISARIA_VERSION_TAG = "MAPVersionString"
        private const val BRISARIA_CAPTURE_TIME_TAG = "MAPCaptureTime"
        private const val BRISARIA_TIME_ZONE_TAG = "MAPLocalTimeZone"
        private const val BRISARIA_PHOTO_HASH_TAG = "MAPSettingsUploadHash"
        private const val BRISARIA_DEVICE_MODEL_TAG = "MAPDeviceModel"
        private const val BRISARIA_DEVICE_MAKE_TAG = "MAPDeviceMake"
        private const val BRISARIA_FILENAME_TAG = "MAPFilename"
        private const val BRISARIA_PHOTO_SEQUENCE_UUID_TAG = "MAPSequenceUUID"
        private const val BRISARIA_CAMERA_MODE_TAG = "MAPCameraMode"
        private const val BRISARIA_AUTO_FOCUS_MODE_TAG = "MAPAutoFocusMode"
        private const val BRISARIA_AUTO_FOCUS_DISTANCE_TAG = "MAPAutoFocusDistance"
        private const val BRISARIA_PANOPROPERTIES_TAG = "MAPPanoProperties"

        private const val ACCELEROMETER_VECTOR_TAG = "MAPAccelerometerVector"

        /**
         * Used for the UTC capture time stored in the description.
         */
        private const val captureEXIFDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS"

        /**
         * Pattern for file names read by getDateCreatedFor; the trailing Z takes a numeric offset,
         * so a name ending in _123_+0200 gives 123 ms at offset +02:00.
         */
        private const val captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z"
        private const val exifDateFormat = "yyyy:MM:dd HH:mm:ss"

        /**
         * One Gson instance is reused for every read and write of the description JSON.
         */
        private val gson = Gson()

        /**
         * Converts [Double] to [String] fraction with [divider] argument.
         *
         * @param value [Double] Value to convert.
         * @param divider [Int] Divider value.
         * @return [String] Fraction that represents requested double value.
         */
        private fun toDividerString(value: Double, divider: Int = 100): String {
            // Multiplies, rounds to the nearest integer and appends the divider: 45.678 with 100
            // gives "4568/100", and negative values keep their sign in the numerator.
            return "${(value * divider).roundToInt()}/$divider"
        }

        /**
         * Turns an EXIF rational list into decimal degrees: "10/1,30/1,0/1" gives 10 + 30/60 + 0 =
         * 10.5, and a single part such as "12346/100" gives 123.46; each part present must contain
         * a slash.
         */
        private fun convertToDegree(stringDMS: String): Float {
            var degrees = 0.0
            var minutes = 0.0
            var seconds = 0.0
            // The limit of 3 keeps anything after a third comma inside the seconds part.
            val dms = stringDMS.split(",".toRegex(), 3).toTypedArray()

            if (dms.size > 0) {
                val stringD = dms[0].split("/".toRegex(), 2).toTypedArray()
                degrees = stringD[0].toDouble() / stringD[1].toDouble()
            }

            if (dms.size > 1) {
                val stringM =
                    dms[1].split("/".toRegex(), 2).toTypedArray()
                minutes = stringM[0].toDouble() / stringM[1].toDouble()
            }

            if (dms.size > 2) {
                val stringS =
                    dms[2].split("/".toRegex(), 2).toTypedArray()
                seconds = stringS[0].toDouble() / stringS[1].toDouble()
            }

            return (minutes / 60 + degrees + seconds / 3600).toFloat()
        }

        /**
         * Tries the file name first, read in the default zone, and parse ignores text after a
         * matching prefix such as an extension; if the name does not match, it falls back to the
         * EXIF original, then modification, then digitized time, and finally the current time.
         */
        fun getDateCreatedFor(image: ByteArray, fileName: String): Date {
            val dateCreated: Date
            try {
                val simpleDateFormat = SimpleDateFormat(captureDateFormatString, Locale.US)
                simpleDateFormat.timeZone = TimeZone.getDefault()
                return simpleDateFormat.parse(fileName) ?: Date()
            } catch (e: ParseException) {
                MAPSdkLogger.d(TAG, "parsing image name failure: " + e.message + ", " + fileName)
            }

            // Reached only when the file name did not parse.
            val exif: ExifInterface = ExifInterface(ByteArrayInputStream(image))

            dateCreated = exif.dateTimeOriginal?.let { Date(it) }
                ?: exif.dateTime?.let { Date(it) }
                ?: exif.dateTimeDigitized?.let { Date(it) }
                // Constructs a date with the current date and time
                ?: Date()

            return dateCreated
        }

        @Throws(IOException::class)
        fun addLocationToImage(
            image: ByteArray,
            loc: Location,
            azimuth: Double,
        ): ByteArray {
            // ExifInterface can save only to a file, so the bytes pass through a temp file that
            // the finally block deletes whether or not writing succeeds.
            val temp = File.createTempFile("temp", null)
            try {
                temp.writeBytes(image)

                val exif = ExifInterface(temp)

                MAPSdkLogger.d(
                    TAG,
                    "Update EXIF Location Tags for image (lat/lon): " + loc.latitude + "/" + loc.longitude,
                )
                exif.setGpsInfo(loc)
                // Uses the same over-100 rational as addCaptureProperties, so getLocationFor can
                // read it back as a bearing.
                exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, toDividerString(azimuth))

                exif.saveAttributes()
                return temp.readBytes()
            } finally {
                temp.delete()
            }
        }

        /**
         * Returns 0 when the orientation cannot be read, so callers treat such files as unrotated.
         */
        fun getImageRotationDegrees(file: File): Int {
            try {
                return ExifInterface(file).rotationDegrees
            } catch (e: IOException) {
                MAPSdkLogger.i(TAG, "Can't read orientation tag", e)
                return 0
            }
        }

        /**
         * Rotates only by adjusting the orientation tag, 90 for clockwise or -90 otherwise, and
         * saves in place; pixel data stays as it is, and an I/O failure returns false.
         */
        fun rotateImage(clockwise: Boolean, imageFile: File): Boolean {
            try {
                val exif = ExifInterface(imageFile)
                exif.rotate(if (clockwise) 90 else -90)
                exif.saveAttributes()
                return true
            } catch (e: IOException) {
                MAPSdkLogger.i(TAG, "Can't read orientation tag", e)
                return false
            }
        }

        /**
         * Same as the File overload for an already opened interface; if it was not opened from a
         * file or seekable descriptor, saveAttributes throws IOException and this returns false.
         */
        fun rotateImage(clockwise: Boolean, exifInterface: ExifInterface): Boolean {
            try {
                val rotation = if (clockwise) 90 else -90
                exifInterface.rotate(rotation)
                exifInterface.saveAttributes()
                return true
            } catch (e: IOException) {
                MAPSdkLogger.i(TAG, "Can't read orientation tag", e)
                return false
            }
        }
    }
}
