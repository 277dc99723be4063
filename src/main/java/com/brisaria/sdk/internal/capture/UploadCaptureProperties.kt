/*
 * Mutable holder for one capture's upload values: location, sensor readings, identifiers, app
 * details, organization and storage directory. Each property is set independently and starts as
 * null or zero.
 */
package com.brisaria.sdk.internal.capture

import android.location.Location
import com.brisaria.sdk.metadata.MAPOrganization
import java.io.File

class UploadCaptureProperties {
    var location: Location? = null

    var compassResolution: Float = 0f

    var uploadHash: String? = null

    var sequenceUUID: String? = null

    var cameraUUID: String? = null

    var appName: String? = null

    var appVersion: String? = null
    var userKey: String? = null

    var organization: MAPOrganization? = null

    var storageDirectory: File? = null

    var accelerometer: FloatArray? = null
        set(value) {
            if (value == null) {
                return
            }
            field = FloatArray(value.size).apply { System.arraycopy(value, 0, this, 0, value.size) }
        }

    var azimuth: Double = 0.0

    var timeOfCapture: Long = 0
}
