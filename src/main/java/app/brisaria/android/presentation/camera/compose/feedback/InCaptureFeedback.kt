/*
 * Composables for the camera screen's in-capture warnings: snackbars for a blocked (geofenced)
 * address and poor GPS, a tilt overlay, a low-storage dialog, and an overheat dialog with a
 * countdown. Each one tags itself with a layoutId string ("uiCenterBottomPoint" or
 * "uiCenterPoint"), so the parent layout must place its children by those ids. No state is shared
 * between them; the countdown state lives only inside the overheat dialog's composition.
 */
package app.brisaria.android.presentation.camera.compose.feedback

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaDialog
import app.brisaria.android.common.design.components.BrisariaSnackbar
import app.brisaria.android.common.design.components.OverlayInfo
import app.brisaria.android.common.design.theme.colors.getSecondary20
import app.brisaria.android.common.design.theme.colors.getWhite
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.device.phone.openStorageSettings
import com.brisaria.app.R
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Length of the overheat countdown, turned into milliseconds once inside the dialog.
 */
private val messageDuration = 10.toDuration(DurationUnit.SECONDS)

@Composable
fun GeoFencedAreaMessage() {

    // Placed at the bottom centre by whatever parent layout reads this id.
    BrisariaSnackbar(
        modifier = Modifier.layoutId("uiCenterBottomPoint"),
        message = stringResource(id = R.string.camera_warning_blocked_address_description),
        iconId = R.drawable.caution_triangle,
        title = stringResource(id = R.string.camera_warning_blocked_address_title),
    )
}

@Composable
fun BadGpsMessage() {

    BrisariaSnackbar(
        modifier = Modifier.layoutId("uiCenterBottomPoint"),
        message = stringResource(id = R.string.camera_warning_gps_description),
        iconId = R.drawable.caution_triangle,
        title = stringResource(id = R.string.camera_warning_gps_title),
    )
}

/**
 * onAction is reached three ways: a dismiss request, a tap on the progress bar, or the countdown
 * reaching zero.
 */
@Composable
fun SeverOverheatMessage(onAction: () -> Unit) {
    BrisariaBaseDialog(
        modifier = Modifier.layoutId("uiCenterPoint"),
        title = stringResource(R.string.camera_dialog_severe_temperature_title),
        message = stringResource(R.string.camera_dialog_severe_temperature_description),
        trailingImage = R.drawable.ic_defrost,
        onDismissRequest = onAction,
    ) {
        // The remember call keeps the total fixed across recompositions, so the bar's fraction
        // always uses the same denominator (10000).
        val durationMillis: Long =
            remember { messageDuration.inWholeMilliseconds }
        // Remaining time, starting at 10000 ms; the bar and label both read it, so each 20 ms step
        // recomposes them.
        val countDownMillis: MutableState<Long> = remember { mutableStateOf(durationMillis) }
        // Counts down in 20 ms steps, then triggers the action on its own
        LaunchedEffect(true) {
            // 10000 is a multiple of 20, so the loop ends exactly at 0. Because delay waits at
            // least the given time, the real wait is at least 10 s. Leaving composition cancels
            // this coroutine before onAction runs.
            while (countDownMillis.value > 0) {
                delay(20)
                countDownMillis.value -= 20
            }
            onAction()
        }
        Box(
            modifier = it,
            contentAlignment = Alignment.Center
        ) {
            // Grey track of the progress bar; the whole track is the tap target that ends the
            // countdown early.
            Box(
                modifier = Modifier
                    .clip(brisariaShapes.extraSmall)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.secondary)
                    .clickable(onClick = onAction),
                contentAlignment = Alignment.TopStart
            ) {
                // Fill width is the elapsed fraction: with 7500 ms left it is (10000 − 7500) /
                // 10000 = 0.25. The toFloat call avoids Long division, which would give 0 until
                // the end.
                Box(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.getSecondary20())
                        .fillMaxWidth(((durationMillis - countDownMillis.value) / durationMillis.toFloat()))
                        .fillMaxHeight()
                        .align(Alignment.TopStart)
                )
            }
            // Adding 900 before integer division shows a new second only once less than x100 ms is
            // left. For example, 9100 gives 10, 9080 gives "09", 100 gives "01" and 80 gives "00".
            val counter =
                "%02d".format((countDownMillis.value + 900) / 1000)
            Text(
                text = stringResource(R.string.camera_dialog_severe_temperature_counter, counter),
                color = MaterialTheme.colorScheme.getWhite(),
                style = brisariaTypography.labelLarge
            )
        }
    }
}

@Composable
fun FaceDownMessage() {
    // Unlike the other messages, the layout id goes on contentModifier and the outer modifier
    // stays empty.
    OverlayInfo(
        modifier = Modifier,
        title = stringResource(R.string.camera_warning_tilt_title),
        message = stringResource(R.string.camera_warning_tilt_description),
        icon = R.drawable.ic_camera_landscape_turn_hint,
        contentModifier = Modifier.layoutId("uiCenterPoint")
    )
}

@Composable
fun NoDiskSpaceMessage() {
    // Opening storage settings needs an Activity; if the context is not one, no dialog is shown.
    val context = LocalContext.current as? Activity
    if (context != null) {
        // Only a positive action is wired, and it opens the device storage settings with this
        // activity.
        BrisariaDialog(
            title = stringResource(R.string.camera_warning_memory_title),
            description = stringResource(R.string.camera_warning_memory_description),
            positiveActionText = stringResource(R.string.camera_warning_memory_stop_capture),
            onPositiveActionClicked = { openStorageSettings(context) },
            backgroundModifier = Modifier.layoutId("uiCenterPoint")
        )
    }
}
