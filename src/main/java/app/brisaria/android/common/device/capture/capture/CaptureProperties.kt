/*
 * Mutable metadata attached to a capture: time, location, orientation, app and user identifiers,
 * settings, organization and storage directory. Copies are made only through
 * fromCaptureProperties, which calls the private copy constructor. The copy gets its own Location
 * and accelerometer array, while the settings, organization and directory objects stay shared with
 * the source.
 */
package app.brisaria.android.common.device.capture.capture

import android.location.Location
import app.brisaria.android.domain.model.organization.Organization
import java.io.File

class CaptureProperties {
    /**
     * Formatted as epoch milliseconds when the capture file name is built, and it defaults to 0.
     */
    var timeOfCapture: Long = 0
    var location: Location? = null
    var azimuth: Double = 0.0
    var compassResolution: Float = 0f
    /**
     * Only this class can assign it, and the shown code does so only when copying.
     */
    var accelerometer: FloatArray? = null
        private set

    var appVersion: String? = null
    var appName: String? = null
    var userkey: String? = null
    var uploadHash: String? = null

    var captureSettings: CaptureSettings? = null

    var organization: Organization? = null

    var sequenceUUID: String? = null
    var cameraUUID: String? = null
    var storageDirectory: File? = null

    constructor()

    private constructor(captureProperties: CaptureProperties) {
        timeOfCapture = captureProperties.timeOfCapture
        // A fresh Location is made so that edits on the copy leave the source untouched.
        captureProperties.location?.let {
            location = Location(it)
        }
        azimuth = captureProperties.azimuth
        compassResolution = captureProperties.compassResolution
        // An empty array is not cloned, so the copy keeps null instead.
        if (captureProperties.accelerometer != null &&
            captureProperties.accelerometer!!.isNotEmpty()
        ) {
            accelerometer = captureProperties.accelerometer!!.clone()
        }

        appVersion = captureProperties.appVersion
        appName = captureProperties.appName
        userkey = captureProperties.userkey
        uploadHash = captureProperties.uploadHash

        // These references are shared, so mutating the settings through either object affects
        // both.
        captureSettings = captureProperties.captureSettings
        organization = captureProperties.organization
        sequenceUUID = captureProperties.sequenceUUID
        cameraUUID = captureProperties.cameraUUID
        storageDirectory = captureProperties.storageDirectory
    }

    companion object {
        /**
         * A null input returns null, and any other input returns an independent copy.
         */
        fun fromCaptureProperties(captureProperties: CaptureProperties?): CaptureProperties? {
            return captureProperties?.let { CaptureProperties(captureProperties) }
        }
    }
}
