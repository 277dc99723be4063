/*
 * Builds UploadCaptureProperties for one image from caller-supplied app, user, sequence and
 * organization values plus EXIF data read from the image bytes. Capture time always comes from the
 * EXIF date, while location and azimuth are set only when reading the EXIF location does not throw
 * IllegalStateException; that exception is logged and the two fields stay unset.
 */
package com.brisaria.sdk.internal.upload.util

import com.brisaria.sdk.internal.capture.UploadCaptureProperties
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.util.ExifUtils
import org.joda.time.DateTime

object CapturePropertiesHelper {

    private const val TAG = "CapturePropertiesHelper"

    fun createCaptureProperties(
        image: ByteArray,
        fileName: String,
        appVersion: String,
        appName: String,
        userKey: String,
        sequenceUuid: String,
        org: MAPOrganization
    ): UploadCaptureProperties {
        val props = UploadCaptureProperties()

        props.appName = appName
        props.appVersion = appVersion

        val dateCreated = ExifUtils.getDateCreatedFor(image, fileName)


        // Wrapping the epoch millis in a Joda DateTime and reading millis back stores the same
        // number as dateCreated.time.
        props.timeOfCapture = DateTime(dateCreated.time).millis

        try {
            val exifLocation = ExifUtils().getLocationFor(image)

            props.location = exifLocation
            // Azimuth is the EXIF location's bearing, widened from Float to Double.
            props.azimuth = exifLocation.bearing.toDouble()
        } catch (e: IllegalStateException) {
            MAPSdkLogger.w(TAG, "IllegalState while creating capture properties", e)
        }

        props.userKey = userKey
        props.organization = org
        props.sequenceUUID = sequenceUuid

        return props
    }
}
