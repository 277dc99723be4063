package app.brisaria.android.presentation.camera.compose

import android.app.Activity
import android.view.WindowManager
import androidx.annotation.WorkerThread
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.findActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val TAG = "ScreenDimLayer"

/**
 * If [isScreenDimConditionsMet] == true, dim the device whenever it is idle for [DIM_SCREEN_ACTIVATION_DELAY_MILLIS]
 * milliseconds. The device is awaken when it is touched.
 * If [isScreenDimConditionsMet] == false, don't dim the device.
 */
@Composable
fun ScreenDimLayer(isScreenDimConditionsMet: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = lifecycleOwner.lifecycleScope
    val context = LocalContext.current
    val activity: Activity = context.findActivity()

    HandleLifecycle()

    // A change of the flag cancels the running effect and starts this one again.
    LaunchedEffect(key1 = isScreenDimConditionsMet) {
        // Regardless if screen dim is enabled / disabled,
        // the first thing we should do is to reset power save
        // and its timers
        deactivatePowerSave(activity, coroutineScope)

        if (isScreenDimConditionsMet == false) return@LaunchedEffect
        // Start counting again towards when we should
        // dim the phone
        activatePowerSave(activity, coroutineScope)
    }

    val isScreenDimmed by screenDimmed.collectAsStateWithLifecycle()
    if (isScreenDimmed) {
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(brisariaDrawingOrder.dialog * 3f)
                .clickable {
                    // Launched on Main so that every access to the shared dim job happens on
                    // one thread. Joining jobs suspends without blocking it.
                    coroutineScope.launch(Dispatchers.Main) {
                        // Reset power save and restore the brightness
                        deactivatePowerSave(activity, coroutineScope)

                        if (isScreenDimConditionsMet) {
                            // Start counting the phone idleness again
                            activatePowerSave(activity, coroutineScope, DIM_SCREEN_REACTIVATION_DELAY_MILLIS)
                        }
                    }
                }
        )
    }
}

@WorkerThread
private suspend fun activatePowerSave(
    activity: Activity,
    lifecycleScope: LifecycleCoroutineScope,
    activationDelayMillis: Long = DIM_SCREEN_ACTIVATION_DELAY_MILLIS,
) {
    // Any earlier countdown is cancelled before the stored job is replaced, so two
    // countdowns never run at once.
    dimScreenJob?.cancel()
    dimScreenJob = lifecycleScope.launch(Dispatchers.Main) {
        // User has not interacted with the UI for a while,
        // turn off the screen.
        delay(activationDelayMillis)

        // Already dimmed, for example by an earlier countdown, so emitting and rewriting the
        // attributes would be redundant.
        if (screenDimmed.value) return@launch
        BrisariaLogger.v(TAG, "PowerSave activated")
        screenDimmed.asMutable().emit(true)
        // Mutating the returned params alone does not apply them. Assigning them back to
        // window.attributes pushes the change to the window.
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        layoutParams.screenBrightness = 0F // Min brightness
        activity.window.attributes = layoutParams // Set the screen brightness
    }
}

@WorkerThread
private suspend fun deactivatePowerSave(
    activity: Activity,
    lifecycleScope: LifecycleCoroutineScope,
) {
    // Cancel and wait for any pending dim countdown first, so it cannot dim the screen after the
    // brightness has been restored below.
    dimScreenJob?.cancelAndJoin()

    lifecycleScope.launch(Dispatchers.Main) {
        if (screenDimmed.value == false) return@launch

        screenDimmed.asMutable().emit(false)
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        layoutParams.screenBrightness = DEFAULT_SYSTEM_BRIGHTNESS.toFloat()
        activity.window.attributes = layoutParams // Set the screen brightness
        BrisariaLogger.v(TAG, "PowerSave mode deactivated")
    }.join()
}

@Composable
private fun HandleLifecycle() {
    // When the lifecycle stops, reset power save so the phone
    // is not left dimmed.

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    val context = LocalContext.current
    val activity = context.findActivity()

    // Remembered so that the same instance is added and later removed.
    val lifecycleObserver = remember {
        LifecycleEventObserver { _, event ->
            when (event) {
                // Restore brightness when the screen stops, so the device is not left dimmed.
                Lifecycle.Event.ON_STOP -> {
                    lifecycleScope.launch(Dispatchers.Main) {
                        deactivatePowerSave(activity, lifecycleScope)
                    }
                }

                else -> Unit
            }
        }
    }

    DisposableEffect(lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
}

/**
 * File-level state shared by every ScreenDimLayer and kept across recompositions. Only this file
 * mutates it, through asMutable.
 */
private val screenDimmed: StateFlow<Boolean> = MutableStateFlow(false)

private var dimScreenJob: Job? = null

/**
 * In WindowManager.LayoutParams, -1 clears this window's brightness override so the system
 * brightness setting applies again.
 */
private const val DEFAULT_SYSTEM_BRIGHTNESS: Int = -1

private const val DIM_SCREEN_ACTIVATION_DELAY_MILLIS = 2_000L

/**
 * Delay before dimming the screen again after the user has tapped
 * the dimmed screen.
 */
private const val DIM_SCREEN_REACTIVATION_DELAY_MILLIS = 5_000L
