/*
 * Part of the local server (see LocalServer.kt): reads the capture metadata that the app writes
 * into each JPEG's EXIF ImageDescription (a JSON with MAPLatitude, MAPLongitude, MAPCaptureTime,
 * MAPCompassHeading) or, where the description lacks them, the standard GPS tags that the camera
 * writes (latitude, longitude, date and time stamps, image direction), walking the JPEG segments
 * and the TIFF IFDs itself.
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

    /** Null when the bytes are no JPEG; fields stay null when neither the description nor the GPS tags hold them. */
    fun read(jpeg: ByteArray): Capture? {
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        val tiff = tiff(jpeg)
        val gps = tiff?.let { runCatching { gps(it) }.getOrNull() }
        val description = tiff?.let { ifd0Description(it) }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Capture(gps?.latitude, gps?.longitude, gps?.capturedAtMillis, gps?.heading)
        fun number(name: String) = description.get(name)?.takeIf { it.isJsonPrimitive }?.asDouble
        return Capture(number("MAPLatitude") ?: gps?.latitude, number("MAPLongitude") ?: gps?.longitude,
            captureTime(description) ?: gps?.capturedAtMillis, number("MAPCompassHeading") ?: gps?.heading)
    }

    private fun entries(tiff: ByteBuffer, ifd: Int): Map<Int, Int> =
        (0 until tiff.getShort(ifd).toInt()).associate { (tiff.getShort(ifd + 2 + it * 12).toInt() and 0xFFFF) to ifd + 2 + it * 12 }

    private fun ascii(tiff: ByteBuffer, entry: Int): String {
        val count = tiff.getInt(entry + 4)
        val start = if (count <= 4) entry + 8 else tiff.getInt(entry + 8)
        return String(ByteArray(count) { tiff.get(start + it) }).trimEnd('\u0000')
    }

    private fun rationals(tiff: ByteBuffer, entry: Int): List<Double> = (0 until tiff.getInt(entry + 4)).map {
        val at = tiff.getInt(entry + 8) + it * 8
        (tiff.getInt(at).toLong() and 0xFFFFFFFFL).toDouble() / (tiff.getInt(at + 4).toLong() and 0xFFFFFFFFL)
    }

    /** The GPS IFD: latitude (2, ref 1), longitude (4, ref 3), time stamp (7), image direction (0x11), date stamp (0x1D). */
    private fun gps(tiff: ByteBuffer): Capture? {
        val ifd = entries(tiff, tiff.getInt(4))[0x8825]?.let { tiff.getInt(it + 8) } ?: return null
        val gps = entries(tiff, ifd)
        fun degrees(tag: Int, ref: Int, negative: String) = gps[tag]?.let { entry ->
            val (d, m, s) = rationals(tiff, entry)
            (d + m / 60 + s / 3600) * if (gps[ref]?.let { ascii(tiff, it) } == negative) -1 else 1
        }
        val time = gps[0x1D]?.let { date -> gps[7]?.let { time ->
            val (h, m, s) = rationals(tiff, time)
            SimpleDateFormat("yyyy:MM:dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(ascii(tiff, date))!!.time +
                ((h * 3600 + m * 60 + s) * 1000).toLong()
        } }
        return Capture(degrees(2, 1, "S"), degrees(4, 3, "W"), time, gps[0x11]?.let { rationals(tiff, it).first() })
    }

    private fun captureTime(description: JsonObject): Long? = description.get("MAPCaptureTime")?.asString?.let {
        runCatching {
            SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)?.time
        }.getOrNull()
    }

    private fun tiff(jpeg: ByteArray): ByteBuffer? {
        var at = 2
        while (at + 4 <= jpeg.size && jpeg[at] == 0xFF.toByte()) {
            val marker = jpeg[at + 1].toInt() and 0xFF
            val length = ((jpeg[at + 2].toInt() and 0xFF) shl 8) or (jpeg[at + 3].toInt() and 0xFF)
            if (marker == 0xDA) return null
            if (marker == 0xE1 && String(jpeg, at + 4, 4) == "Exif") return ByteBuffer.wrap(jpeg, at + 10, length - 8).slice()
                .apply { order(if (get(0) == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN) }
            at += 2 + length
        }
        return null
    }

    private fun ifd0Description(tiff: ByteBuffer): String? {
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
