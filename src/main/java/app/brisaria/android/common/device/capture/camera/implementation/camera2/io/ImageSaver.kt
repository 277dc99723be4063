/*
 * Stores a captured image under a capture id and reports success as true.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2.io

import app.brisaria.android.common.device.capture.capture.CaptureImage

interface ImageSaver {
    suspend fun save(
        image: CaptureImage,
        captureId: String
    ): Boolean
}
