/*
 * Part of the local server (see LocalServer.kt): reads the capture metadata that the app writes
 * into each JPEG's EXIF ImageDescription (a JSON with MAPLatitude, MAPLongitude, MAPCaptureTime,
 * MAPCompassHeading), walking the JPEG segments and the TIFF IFD0 itself.
 */
package localserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object Exif {
    class Capture(val latitude: Double?, val longitude: Double?, val capturedAtMillis: Long?, val heading: Double?)

    /** Null when the bytes are no JPEG; fields stay null when the description lacks them. */
    fun read(jpeg: ByteArray): Capture? {
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        val description = description(jpeg)?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Capture(null, null, null, null)
        fun number(name: String) = description.get(name)?.takeIf { it.isJsonPrimitive }?.asDouble
        return Capture(number("MAPLatitude"), number("MAPLongitude"), captureTime(description), number("MAPCompassHeading"))
    }

    private fun captureTime(description: JsonObject): Long? = description.get("MAPCaptureTime")?.asString?.let {
        runCatching {
            SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)?.time
        }.getOrNull()
    }

    private fun description(jpeg: ByteArray): String? {
        var at = 2
        while (at + 4 <= jpeg.size && jpeg[at] == 0xFF.toByte()) {
            val marker = jpeg[at + 1].toInt() and 0xFF
            val length = ((jpeg[at + 2].toInt() and 0xFF) shl 8) or (jpeg[at + 3].toInt() and 0xFF)
            if (marker == 0xDA) return null
            if (marker == 0xE1 && String(jpeg, at + 4, 4) == "Exif") return ifd0Description(ByteBuffer.wrap(jpeg, at + 10, length - 8).slice())
            at += 2 + length
        }
        return null
    }

    private fun ifd0Description(tiff: ByteBuffer): String? {
        tiff.order(if (tiff.get(0) == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        val ifd = tiff.getInt(4)
        for (i in 0 until tiff.getShort(ifd).toInt()) {
            val entry = ifd + 2 + i * 12
            if (tiff.getShort(entry).toInt() and 0xFFFF == 0x010E) {
                val count = tiff.getInt(entry + 4)
                val start = if (count <= 4) entry + 8 else tiff.getInt(entry + 8)
                return String(ByteArray(count) { tiff.get(start + it) }).trimEnd('\u0000')
            }
        }
        return null
    }
}
