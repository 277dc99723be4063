/*
 * Feeds Mapbox's location component with heading values taken from an Orientation azimuth stream
 * instead of reading sensors itself. Adding a listener starts a coroutine in the supplied scope.
 * After a one-second delay, it forwards every azimuth value as a float. Removing a listener sets a
 * shared flag that stops delivery at once, then cancels that coroutine asynchronously. The public
 * methods are synchronized on the instance.
 */
package app.brisaria.android.common.mapbox

import android.content.Context
import android.hardware.SensorManager

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.common.orientation.Orientation

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class BrisariaCompassEngine(
    context: Context,
    private val cameraIsHeading: Boolean,
    private val orientation: Orientation,
    private val coroutineScope: CoroutineScope,
) : CompassEngine {
    /**
     * This is set on removal so values still arriving before the job is cancelled are ignored. It
     * is cleared again on the next add.
     */
    private var cancelled = false
    private var listenerJob: Job? = null

    private val context: Context

    init {
        // Only the application context is kept, so the engine does not hold on to an Activity.
        this.context = context.applicationContext
    }

    @Synchronized
    override fun addCompassListener(listener: CompassListener) {
        cancelled = false
        listenerJob = coroutineScope.launch {
            delay(1000)
            // collectLatest abandons handling of a value when a newer azimuth arrives.
            orientation.azimuth.collectLatest {
                if (cancelled) return@collectLatest
                listener.onCompassChanged(it.toFloat())
            }
        }
        BrisariaLogger.d(TAG, "Compass listener added")
    }

    @Synchronized
    override fun removeCompassListener(listener: CompassListener) {
        cancelled = true
        // The cancel runs in a new coroutine, so this method returns before the job has stopped.
        // The cancelled flag covers that gap.
        coroutineScope.launch {
            listenerJob?.cancelAndJoin()
        }
        BrisariaLogger.d(
            TAG, "Compass listener removed"
        )
    }

    @Synchronized
    override fun getLastHeading(): Float {
        return orientation.azimuth.value.toFloat()
    }

    @Synchronized
    override fun getLastAccuracySensorStatus(): Int {
        // This always reports SENSOR_STATUS_UNRELIABLE, whatever the real sensor state is.
        return SensorManager.SENSOR_STATUS_UNRELIABLE
    }

    companion object {
        private const val TAG = "BrisariaCompassEngine"
    }
}
