/*
 * Shows elapsed time and distance as one label on a translucent rounded background. The composable
 * joins a clock-style duration and a distance string with a slash. The distance helper reads unit
 * names through stringResource, so it must run inside composition. The default locale decides
 * between metric and imperial units.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.shapes.brisariaMaterialShapes
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.common.stats.isMetricUnits
import com.brisaria.app.R
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun CameraDistanceCapturedStats(
    viewModel: CameraScreenViewModel,
    modifier: Modifier = Modifier,
    durationInSeconds: Int = 0,
    distanceInMeters: Double = 0.0,
) {
    val shape = brisariaMaterialShapes.extraSmall
    val backgroundModifier = modifier.background(
        color = lightColors.error.copy(alpha = 0.7f),
        shape = shape
    )

    Row(
        modifier = backgroundModifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        val durationString = getDurationString(durationInSeconds) + " / " + getDistanceString(distanceInMeters)
        Text(
            modifier = Modifier.padding(6.dp),
            text = durationString,
            textAlign = TextAlign.Center,
            color = lightColors.onPrimary,
            style = refTypography.labelMedium
        )
    }
}

/**
 * Splits the seconds into whole hours, leftover minutes and leftover seconds. For example, 3725
 * gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3600 − 120 = 5 seconds, so the result is
 * "01:02:05". A value of 125 drops the hour field and gives "02:05".
 */
private fun getDurationString(durationInSeconds: Int) : String {
    val duration = durationInSeconds.toDuration(DurationUnit.SECONDS)

    val hours = duration.inWholeHours
    val minutes = duration.inWholeMinutes.minus(hours * 60)
    val seconds = duration.inWholeSeconds.minus(hours * 60 * 60).minus(minutes * 60)

    return if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

@Composable
private fun getDistanceString(distanceInMeters: Double) : String {
    val locale = Locale.getDefault()

    val numberFormat = NumberFormat.getNumberInstance(locale)
    numberFormat.maximumFractionDigits = 2
    numberFormat.minimumFractionDigits = 2
    // FLOOR truncates instead of rounding. So 1234.567 m shows as 1.23 km, not 1.24, and the shown
    // value never exceeds the distance covered.
    numberFormat.roundingMode = RoundingMode.FLOOR
    numberFormat.isGroupingUsed = false

    return if (locale.isMetricUnits()) {
        // Distances below one whole unit show as truncated integer meters or feet. At or above it
        // they switch to the two-decimal formatter.
        if (distanceInMeters < 1000) {
            "${distanceInMeters.toInt()} ${stringResource(R.string.measurement_unit_meter)}"
        } else {
            val distanceInKm = distanceInMeters.div(1000)
            "${numberFormat.format(distanceInKm)} ${stringResource(R.string.measurement_unit_kilometer)}"
        }
    } else {
        // 3.28084 feet per meter, 5280 feet per mile
        val distanceInFeet = 3.28084 * distanceInMeters
        // For example, 2000 m is about 6561.7 ft. That is at least 5280, so the result is about
        // 1.24 miles.
        if (distanceInFeet < 5280) {
            "${distanceInFeet.toInt()} ${stringResource(R.string.measurement_unit_foot)}"
        } else {
            val distanceInMile = distanceInFeet.div(5280)
            "${numberFormat.format(distanceInMile)} ${stringResource(R.string.measurement_unit_mile)}"
        }
    }
}
