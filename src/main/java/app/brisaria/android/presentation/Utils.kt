/*
 * Collects stateless presentation helpers: opening an app chooser built from a template intent,
 * reading system bar sizes, checking emails, turning display and camera sensor rotation into
 * degrees for JPEG orientation and azimuth, finding the hosting Activity, converting spans to
 * Compose text, formatting timestamps and tracking keyboard visibility. The rotation helpers work
 * in Surface.ROTATION_* constants and degree values, so any value passed to getJpegOrientation or
 * adjustDisplayRotationIfLocked must be a Surface constant. The only shared state is the
 * module-level SimpleDateFormat instances.
 */
package app.brisaria.android.presentation

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.text.Spannable
import android.util.Patterns
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import app.brisaria.android.presentation.common.orientation.Orientation
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.TimeZone

/**
 * Resolves the activities that handle this intent, drops those whose package is in exclude, and
 * builds one explicit ACTION_VIEW intent per remaining activity. The callback gets null when
 * nothing remains.
 */
fun Intent.newByTemplate(
    packageManager: PackageManager,
    title: String,
    exclude: Array<String>,
    callback: (Intent?) -> Unit
) {
    val infos: List<ResolveInfo> =
        packageManager.queryIntentActivities(this, 0).filterNot { exclude.contains(it.activityInfo.packageName) }
    val targeted = infos.map {
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                this@newByTemplate.data,
                this@newByTemplate.type
            )
            setPackage(this@newByTemplate.`package`)
            // The component is set after setPackage so each copy is pinned to its own resolved
            // activity.
            component = ComponentName(
                it.activityInfo.packageName,
                it.activityInfo.name

            )
        }
    }
    callback(
        targeted.firstOrNull()?.let { first ->
            Intent.createChooser(
                first,
                title
            )
        }?.apply {
            // NEW_TASK lets the chooser start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The remaining filtered targets are offered alongside the one used as the chooser's
            // base intent.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, targeted.drop(1).toTypedArray())
        })

}

/**
 * getIdentifier returns 0 when the dimen is missing, and getDimensionPixelSize then throws
 * Resources.NotFoundException; the same holds for getStatusBarHeight.
 */
fun Activity.getBottomBarHeight(): Int {
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

    return resources.getDimensionPixelSize(resourceId)
}

fun Activity.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
}

fun validateEmail(email: String?): Boolean {
    // The blank check comes first, so the matcher never receives null or empty input.
    return !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun getDisplayRotationDegrees(context: Context): Int = surfaceRotationToDegrees(getDisplayRotation(context))

fun getDisplayRotation(context: Context) = context.getWindowManager().defaultDisplay.rotation /* Surface.ROTATION_* constant */

private fun Context.getWindowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/**
 * Any value that is not a known Surface constant maps to 0.
 */
private fun surfaceRotationToDegrees(surfaceRotation: Int): Int {
    return when (surfaceRotation) {
        Surface.ROTATION_90 -> 90 // 90 degrees
        Surface.ROTATION_180 -> 180 // 180 degrees
        Surface.ROTATION_270 -> 270 // 270 degrees
        else -> 0 // 0 degrees for Surface.ROTATION_0 or any other unknown values
    }
}

/**
 * Worked example: ROTATION_0 with sensor 90 gives (90+90+270)%360 = 90, and ROTATION_90 with
 * sensor 90 gives 0. An unrecognised rotation contributes -1, so sensor 90 would give 359.
 */
fun getJpegOrientation(displayRotation: Int, sensorOrientation: Int): Int {
    val surfaceRotationInDegrees = when (displayRotation) {
        Surface.ROTATION_0 -> 90
        Surface.ROTATION_90 -> 0
        Surface.ROTATION_180 -> 270
        Surface.ROTATION_270 -> 180
        else -> -1
    }
    return (surfaceRotationInDegrees + sensorOrientation + 270) % 360
}

/**
 * Only acts when the sensor is sideways (90 or 270) and the display reports ROTATION_0. For
 * example, sensor 90 gives ROTATION_90 when the device reports LANDSCAPE and ROTATION_270
 * otherwise. All other inputs come back unchanged.
 */
fun adjustDisplayRotationIfLocked(displayRotation: Int, sensorOrientation: Int, deviceOrientation: Orientation.DeviceOrientation): Int {
    if ((sensorOrientation == 90 || sensorOrientation == 270) && displayRotation == Surface.ROTATION_0) {
        return if (deviceOrientation == Orientation.DeviceOrientation.LANDSCAPE) {
            // Device is physically in landscape mode
            if (sensorOrientation == 90) Surface.ROTATION_90 else Surface.ROTATION_270
        } else {
            // Use default logic if device is not in landscape
            if (sensorOrientation == 90) Surface.ROTATION_270 else Surface.ROTATION_90
        }
    }
    return displayRotation
}

fun adjustAzimuthWithRotation(azimuth: Int, displayRotation: Int): Int {
    // Adding 360 keeps the result in 0..359 only while azimuth + displayRotation >= -360, because
    // Kotlin % keeps the sign. For example, azimuth -30 with rotation 90 gives 420 % 360 = 60.
    return (azimuth + displayRotation + 360) % 360
}

/**
 * Walks the baseContext chain and throws once it reaches a non-wrapper context without finding an
 * Activity.
 */
fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    throw IllegalStateException("Permissions should be called in the context of an Activity")
}

/**
 * Copies the plain text first. Then, for each SpanCopier value, it looks up that copier's span
 * class over the whole range and reapplies each span at its original start and end.
 */
fun Spannable.toAnnotatedString(): AnnotatedString =
    with(AnnotatedString.Builder(this.toString())) {
        SpanCopier.values().forEach { copier ->
            getSpans(0, length, copier.spanClass).forEach { span ->
                copier.copySpan(
                    span = span,
                    start = getSpanStart(span),
                    end = getSpanEnd(span),
                    builder = this
                )
            }
        }
        // Inside with, this call resolves to the builder's toAnnotatedString, not back to this
        // extension.
        toAnnotatedString()
    }

// how we want to format the date
private val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
/**
 * Both formatters are shared across calls, and their timeZone is overwritten on each legacy call
 * before formatting.
 */
private val timeFormat = SimpleDateFormat("hh:mm a", Locale.US)

/**
 * From API 26 it uses a localized medium date in the current default locale. Older devices use the
 * fixed US pattern above, so the output differs between API levels.
 */
fun formatDate(timestampMillis: Long, timeZone: TimeZone = TimeZone.getDefault()): String {
    // if the version is Oreo or greater, use the modern date-time
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).format(
            ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(timestampMillis), timeZone.toZoneId()
            )
        )
    } else {
        // if its older than o, use legacy
        dateFormat.timeZone = timeZone
        return dateFormat.format(timestampMillis)
    }
}

/**
 * Same split as formatDate: a localized short time from API 26, and the fixed 12-hour US pattern
 * before it.
 */
fun formatTime(timestampMillis: Long, timeZone: TimeZone = TimeZone.getDefault()): String {
    // if the version is Oreo or greater, use the modern date-time
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).format(
            ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(timestampMillis), timeZone.toZoneId()
            )
        )
    } else {
        // if its older than o, use legacy
        timeFormat.timeZone = timeZone
        return timeFormat.format(timestampMillis)
    }
}
/**
 * Uses underscores with millisecond precision and a numeric zone offset. Its time zone is never
 * set, so it formats in the default zone.
 */
private val captureDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS_Z", Locale.US)
fun formatCaptureDate(timestamp: Long): String = captureDateFormat.format(timestamp)
fun app.brisaria.android.domain.model.capture.LatLng.toMapboxLatLng(): LatLng = LatLng(latitude.toDouble(), longitude.toDouble())

@Composable
fun rememberKeyboardVisibilityState(): State<Boolean> {
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // Any positive bottom IME inset, in pixels, counts as the keyboard being visible.
    val isImeVisible = ime.getBottom(density) > 0

    // Returns the same State object across recompositions and updates its value whenever the inset
    // changes visibility.
    return rememberUpdatedState(isImeVisible)
}
