/*
 * Tracks one capture's state and image and names its output file from its properties; properties
 * must be set before file is first read, since the path is built once and then cached.
 */
package app.brisaria.android.common.device.capture.capture

import android.media.Image
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.CaptureState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class Capture(
    val settings: CaptureSettings,
    val device: CaptureDevice,
) {

    val startedAt = System.currentTimeMillis()
    /**
     * Reading this, or file, before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var properties: CaptureProperties
    var id: String? = null
    var data: Image? = null
    var isSaved = false
    var state: CaptureState = CaptureState.TRIGGERED

    // Created lazily on first access, then cached
    private var _file: File? = null
    val file: File
        get() {
            // Later changes to properties do not change the cached path.
            _file = _file ?: createFile()
            return _file as File
        }

    private fun createFile(): File {
        var path = properties.storageDirectory
        val dateStringBuffer: String =
            SimpleDateFormat(captureDateFormatString, Locale.US).format(properties.timeOfCapture)
        path = File(path, dateStringBuffer + IMAGE_EXTENSION)
        return path
    }

    companion object {
        const val IMAGE_EXTENSION = ".jpg"
        /**
         * Locale.US keeps the digits ASCII; the millisecond and zone fields let captures taken in
         * the same second get different names.
         */
        const val captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z"
    }
}
