package app.brisaria.android.common.analytics.providers

import android.content.Context

import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.device.wifi.WifiUtils
import app.brisaria.android.old.activity.Utils

import com.brisaria.sdk.internal.upload.UploadStatusFailed

import org.joda.time.DateTime
import org.joda.time.Period

import kotlin.math.roundToInt

/**
 * Given a long, get the approximate size in GB
 *
 * @return The size in GB
 */
fun Long.bytesToGb(): Int {
    // Bit 29 is the half-gigabyte bit, so this rounds half up. For example, 1.5 GiB (1610612736
    // bytes) gives 1 + 1 = 2.
    val roundBit: Long = if (this shr 29 and 1L == 1L) 1 else 0
    return ((this shr 30) + roundBit).toInt()
}

/**
 * Given a long, get the approximate size in MB
 *
 * @return The size in MB
 */
fun bytesToMb(bytes: Long): Int {
    // This uses the same rounding, with bit 19 as the half-megabyte bit, so 1.5 MiB gives 2.
    val roundBit: Long = if (bytes shr 19 and 1L == 1L) 1 else 0
    return ((bytes shr 20) + roundBit).toInt()
}

/**
 * For analytics, we want the number of years between two dates
 *
 * @param timeMillis1 The user creation date
 * @param timeMillis2 Today
 * @return The whole years between the dates, plus one if more than 5 remaining months
 */
fun yearsBetweenDatesRounded(timeMillis1: Long, timeMillis2: Long): Int {
    // Taking min and max first makes the argument order irrelevant.
    val p =
        Period(DateTime(Math.min(timeMillis1, timeMillis2)), DateTime(Math.max(timeMillis1, timeMillis2)))
    // Six or more leftover months add a year: 2 years 6 months gives 3, and 2 years 5 months gives
    // 2.
    return p.years + if (p.months > 5) {
        1
    } else {
        0
    }
}

/**
 * Rounds to the nearest 10 following the rules done in the other platforms
 */
fun analyticsRoundToNearestTen(value: Int): Int {
    // Values 0–10 and negatives pass through unchanged. Ties round up, so 15 gives 20 and 14 gives
    // 10.
    return if (value < 11) {
        value
    } else {
        (value / 10f).roundToInt() * 10
    }
}

/**
 * Rounds to the nearest 100 following the rules done in the other platforms
 */
fun analyticsRoundToNearestHundred(value: Int): Int {
    // Values below 100 round to tens, so 45 gives 50. Otherwise 149 gives 100 and 150 gives 200.
    return if (value < 100) {
        (value / 10f).roundToInt() * 10
    } else {
        (value / 100f).roundToInt() * 100
    }
}

/**
 * Rounds to the nearest minutes following the rules done in the other platforms
 */
fun analyticsRoundSecondsToMinutes(seconds: Int): Int {
    return (seconds / 60f).roundToInt()
}

/**
 * Rounds to the nearest 10th kilometer following the rules done in the other platforms
 *
 * It conditionally returns a string to only return kms if the value is greater than 1.
 * ie: .8 -> 0.8, 1 -> 1
 */
fun analyticsRoundToNearestKm(kilometers: Float): String {
    // 0.04 gives 0 tenths and falls through to "0". 0.96 gives 10 tenths and reports "1".
    val roundedHectometers = (10 * kilometers).roundToInt()
    return if (kilometers < 1 && roundedHectometers > 0 && roundedHectometers < 10)
        ("0.$roundedHectometers")
    else kilometers.roundToInt().toString()
}

/**
 * Rounds to the nearest power of two following the rules done in the other platforms
 */
fun analyticsRoundToNearestPowerOfTwo(value: Int): Int {
    val binaryString = value.toString(2)
    if (binaryString.length < 2) {
        return value
    }
    // A second binary digit of 0 means the value is below 1.5 times its top power. So 5 ("101")
    // gives 4 and 6 ("110") gives 8. Values 0 and 1 return unchanged.
    return if (binaryString[1] == '0') {
        1 shl (binaryString.length - 1)
    } else {
        1 shl binaryString.length
    }
}

/**
 * Rounds to the nearest 5 following the rules done in the other platforms
 *
 * ie 11 -> 10, 13 -> 15, 18 -> 20
 */
fun analyticsRoundToNearestFive(value: Int): Int {
    var result = value
    // Values below 11 are unchanged. A last digit of 0–2 rounds down, 3–7 goes to 5, and 8–9
    // rounds up, so 17 gives 15 and 18 gives 20.
    if (result >= 11) {
        val modRes = result % 10
        result = if (modRes < 3) {
            result - modRes
        } else if (modRes < 8) {
            result - modRes + 5
        } else {
            10 - modRes + result
        }
    }
    return result
}

fun Int.analyticsToThermalStatus(): Analytics.Companion.ThermalStatus {
    // Codes outside 0–6 map to NOT_AVAILABLE instead of failing.
    return when (this) {
        0 -> Analytics.Companion.ThermalStatus.NONE
        1 -> Analytics.Companion.ThermalStatus.LIGHT
        2 -> Analytics.Companion.ThermalStatus.MODERATE
        3 -> Analytics.Companion.ThermalStatus.SEVERE
        4 -> Analytics.Companion.ThermalStatus.CRITICAL
        5 -> Analytics.Companion.ThermalStatus.EMERGENCY
        6 -> Analytics.Companion.ThermalStatus.SHUTDOWN
        else -> Analytics.Companion.ThermalStatus.NOT_AVAILABLE
    }
}

fun Context.analyticsGetConnectionType(): Analytics.Companion.ConnectionType {
    // Offline takes priority over Wi-Fi. Any online connection that is not Wi-Fi reports MOBILE.
    return if (Utils.isOnline(this)) {
        if (WifiUtils.hasWifiConnection(this)) {
            Analytics.Companion.ConnectionType.WIFI
        } else {
            Analytics.Companion.ConnectionType.MOBILE
        }
    } else {
        Analytics.Companion.ConnectionType.NONE
    }
}
fun UploadStatusFailed.getReason(): Analytics.Companion.UploadError {
    // Used as an expression with no else branch, this when must cover every UploadStatusFailed
    // subtype.
    return when (this) {
        is UploadStatusFailed.ClientException -> Analytics.Companion.UploadError.CLIENT_EXCEPTION
        is UploadStatusFailed.VRSFailed -> Analytics.Companion.UploadError.VRS_FAILURE
        UploadStatusFailed.IoError -> Analytics.Companion.UploadError.IO_ERROR
        is UploadStatusFailed.Failed -> parseUploadErrorCode(this.errorCode)
    }
}

/**
 * Maps the upload API error codes to the analytics upload errors
 */
private fun parseUploadErrorCode(code: Int): Analytics.Companion.UploadError {
    return when (code) {
        3404003 -> Analytics.Companion.UploadError.RATE_LIMITED
        3404013 -> Analytics.Companion.UploadError.SERVER_UPLOAD_FAILED
        3404014 -> Analytics.Companion.UploadError.QUERY_TIMEOUT
        3404018 -> Analytics.Companion.UploadError.INVALID_FILE_HANDLE
        1691004 -> Analytics.Companion.UploadError.INVALID_REQUEST
        else -> Analytics.Companion.UploadError.UNKNOWN
    }
}
