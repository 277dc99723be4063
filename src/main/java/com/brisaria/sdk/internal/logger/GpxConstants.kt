/*
 * Holds the namespace prefix, extension tag names and timestamp formatter that GpxWriter combines
 * into the GPX header, where each element is written as NS_BRISARIA followed by a tag name in both
 * its opening and closing tags.
 */
package com.brisaria.sdk.internal.logger

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object GpxConstants {
    /**
     * The trailing colon lets tag names be appended directly, as in "brisaria:MAPSequenceUUID",
     * matching the xmlns:brisaria prefix.
     */
    const val NS_BRISARIA = "brisaria:"

    const val TAG_MAP_VERSION_STRING = "MAPVersionString"
    const val TAG_MAP_APP_NAME_STRING = "MAPAppNameString"

    const val TAG_MAP_SEQUENCE_UUID = "MAPSequenceUUID"
    const val TAG_MAP_TIME_OFFSET = "MAPTimeOffset"
    const val TAG_MAP_DIRECTION_OFFSET = "MAPDirectionOffset"

    const val TAG_MAP_DEVICE_MAKE = "MAPDeviceMake"
    const val TAG_MAP_DEVICE_MODEL = "MAPDeviceModel"
    const val TAG_MAP_DEVICE_UUID = "MAPDeviceUUID"

    const val TAG_MAP_RIG_UUID = "MAPRigUUID"
    const val TAG_MAP_RIG_SEQUENCE_UUID = "MAPRigSequenceUUID"

    // ISO 8601 timestamps in UTC
    val GPX_DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // The pattern writes a literal Z instead of the zone, so the formatter has to run in UTC
        // for that suffix to be correct.
        timeZone = TimeZone.getTimeZone("UTC")
    }

}
