/*
 * Turns accelerometer and magnetometer readings into a compass azimuth, a tilt, an inclination and
 * a coarse device orientation, and publishes them as state flows. startOrientation registers one
 * listener for both sensors on its own handler thread. Each event copies its values into shared
 * arrays, and accelerometer events also feed a nested listener that keeps a 0–359 rotation angle.
 * At most once per sensorUpdateDelay the arrays are turned into angles, and changed values are
 * emitted from a coroutine on the application scope. stopOrientation unregisters the listener and
 * quits the thread.
 */
package app.brisaria.android.presentation.common.orientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.presentation.common.orientation.Orientation.DeviceOrientation
import app.brisaria.android.presentation.BrisariaApplication
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OrientationImpl(context: Context) : Orientation {

    private val appContext = context.applicationContext

    private val sensorManager =
        appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magneticField: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    override val azimuth: StateFlow<Int> = MutableStateFlow(0)

    val deviceInclination: StateFlow<Int> = MutableStateFlow(0)

    override val deviceOrientationFlow: StateFlow<DeviceOrientation> = MutableStateFlow(DeviceOrientation.UNKNOWN)

    override val deviceTilt: StateFlow<Int> = MutableStateFlow(0)

    /**
     * These arrays are written and read only from sensor callbacks on the handler thread, and are
     * reused for every update rather than allocated per event.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    private val orientationEventListener =
        SensorEventListenerImpl()

    override val deviceOrientationAngle: Int
        get() = orientationEventListener.currentOrientation

    override val deviceOrientation: DeviceOrientation
        get() {
            // An angle of -1 means the accelerometer has not yet given a trusted angle. The
            // remaining angles map as follows: 0–44 and 336–359 are PORTRAIT, 45–150
            // LANDSCAPE_REVERSE, 151–200 PORTRAIT_REVERSE and 201–335 LANDSCAPE; for example, 170
            // gives PORTRAIT_REVERSE.
            val orientation = deviceOrientationAngle
            return if (orientation == -1) {
                DeviceOrientation.UNKNOWN
            } else if (orientation !in 45..335) {
                return DeviceOrientation.PORTRAIT
            } else if (orientation in 45..150) {
                return DeviceOrientation.LANDSCAPE_REVERSE
            } else if (orientation in 151..200) {
                return DeviceOrientation.PORTRAIT_REVERSE
            } else {
                return DeviceOrientation.LANDSCAPE
            }
        }


    private val sensorEventListener = object : SensorEventListener {
        // Holds the earliest time after which the next update may run; starting at 0 lets the
        // first event update at once.
        var previousSyncTime = 0L

        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // Accelerometer events also drive the rotation angle that deviceOrientation
                    // reads.
                    orientationEventListener.onSensorChanged(
                        event
                    )
                    System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
                }
                Sensor.TYPE_MAGNETIC_FIELD -> System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
            }

            // throttle angle updates to one per sensorUpdateDelay
            val ct = System.currentTimeMillis()
            // For example, an update at 1000 ms sets 1200, so events up to 1200 ms are skipped and
            // one at 1201 ms updates.
            if (ct > previousSyncTime) {
                updateOrientationAngles()
                previousSyncTime = ct + sensorUpdateDelay
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // not used
        }

    }

    private var sensorThread: HandlerThread? = null

    override fun startOrientation() {
        // Stopping first means a second start does not leave an earlier thread running or register
        // the listener twice.
        stopOrientation()
        val thread = HandlerThread("MlyOrientation")
        thread.start()
        val sensorHandler: Handler = Handler(thread.looper)
        // Passing the handler makes callbacks run on the new thread's looper rather than on the
        // main thread.
        sensorManager.registerListener(
            sensorEventListener,
            accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL,
            SensorManager.SENSOR_DELAY_NORMAL,
            sensorHandler
        )
        sensorManager.registerListener(
            sensorEventListener,
            magneticField,
            SensorManager.SENSOR_DELAY_NORMAL,
            SensorManager.SENSOR_DELAY_NORMAL,
            sensorHandler
        )
        sensorThread = thread
    }

    override fun stopOrientation() {
        sensorManager.unregisterListener(sensorEventListener)
        sensorThread?.quitSafely()
        sensorThread = null
    }


    private fun updateOrientationAngles() {
        // Until both sensors have reported, one of the reading arrays still holds zeros; the
        // boolean result is ignored.
        SensorManager.getRotationMatrix(
            rotationMatrix, null,
            accelerometerReading, magnetometerReading
        )

        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        val (azimuthRad, pitchRad, rollRad) = orientationAngles
        // normalize to 0 - 359 range
        val newAzimuth = (Math.toDegrees(azimuthRad.toDouble()).toInt() + 360) % 360
        val newTilt = Math.toDegrees(pitchRad.toDouble()).roundToInt()
        // Roll spans ±180°, so this yields -90..90; for example, a roll of 30° gives -60 and a
        // roll of 180° gives 90.
        val newInclination = abs(Math.toDegrees(rollRad.toDouble()).roundToInt()) - 90
        // The new values are computed on the sensor thread and captured as locals, and each flow
        // is emitted only when its value differs.
        BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            if (azimuth.value != newAzimuth) {
                azimuth.asMutable().emit(newAzimuth)
            }
            if (deviceInclination.value != newInclination) {
                deviceInclination.asMutable().emit(newInclination)
            }
            if (deviceTilt.value != newTilt) {
                deviceTilt.asMutable().emit(newTilt)
            }
            if (deviceOrientationFlow.value != deviceOrientation) {
                deviceOrientationFlow.asMutable().emit(deviceOrientation)
            }
        }
    }

    internal companion object {
        private const val sensorUpdateDelay = 200L // Milliseconds

        private class SensorEventListenerImpl() : SensorEventListener {
            companion object {
                private const val _DATA_X = 0
                private const val _DATA_Y = 1
                private const val _DATA_Z = 2
            }

            private val oneEightyOverPi = 180.0f / Math.PI.toFloat()

            /**
             * Marked volatile because the sensor thread writes this value while
             * deviceOrientationAngle may be read from other threads.
             */
            @Volatile
            var currentOrientation: Int = -1

            override fun onSensorChanged(event: SensorEvent) {
                val values = event.values
                var orientation: Int = -1
                val X = -values[_DATA_X]
                val Y = -values[_DATA_Y]
                val Z = -values[_DATA_Z]
                // The angle is trusted only while 4·(X²+Y²) ≥ Z², that is, while the in-plane
                // gravity is at least half of Z. A device lying flat, with X=Y=0, fails this test
                // and keeps -1.
                val magnitude = X * X + Y * Y
                // Don't trust the angle if the magnitude is small compared to the z value
                if (magnitude * 4 >= Z * Z) {
                    val angle = atan2(-Y.toDouble(), X.toDouble()).toFloat() * oneEightyOverPi
                    // Held upright, the values (0, 9.8, 0) give Y=-9.8 and atan2(9.8, 0)=90°, so
                    // the orientation is 0. Turned so that x reads 9.8, the values give atan2(0,
                    // -9.8)=180°, so 90−180=−90, which normalizes to 270.
                    orientation = 90 - angle.roundToInt()
                    // normalize to 0 - 359 range
                    while (orientation >= 360) {
                        orientation -= 360
                    }
                    while (orientation < 0) {
                        orientation += 360
                    }
                }
                if (orientation != currentOrientation) {
                    currentOrientation = orientation
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // not used
            }
        }
    }
}
