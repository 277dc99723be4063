/*
 * Holds the state of one capture: its settings, the device, mutable metadata, the image data and a
 * saved flag, starting in the triggered state. The output file is derived lazily from the
 * metadata's capture time and storage directory, so properties must be assigned before file is
 * first read.
 */
package app.brisaria.android.common.device.capture.capture

import android.media.Image
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.CaptureState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class CaptureImage(val settings: CaptureSettings, val device: CaptureDevice) {

    /**
     * Reading file before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var properties: CaptureProperties

    var id: String? = null

    val startedAt: Long = System.currentTimeMillis()
    var state: CaptureState = CaptureState.TRIGGERED

    var data: Image? = null
    var isSaved = false

    private var _file: File? = null

    /**
     * The path is built once and cached, so later changes to properties never rename it.
     */
    val file: File
        get() {
            return _file ?: createFile().also {
                _file = it
            }
        }

    private fun createFile(): File {
        // Locale.US keeps the digits ASCII, and the trailing Z appends the zone offset, such as
        // +0000.
        val formatter = SimpleDateFormat(captureDateFormatString, Locale.US)
        val filename = formatter.format(properties.timeOfCapture)

        // A null storageDirectory leaves just the bare file name, which is then relative.
        return File(properties.storageDirectory,
            filename + IMAGE_EXTENSION)
    }

    companion object {
        const val captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z"
        const val IMAGE_EXTENSION = ".jpg"
    }
}
