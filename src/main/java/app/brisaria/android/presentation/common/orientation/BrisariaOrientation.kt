/*
 * Combines two sources of device orientation into observable state. Raw accelerometer and
 * magnetometer events arrive on a private HandlerThread. Accelerometer samples feed a smoothing
 * listener that tracks the screen rotation angle, and both readings are kept so the pitch can be
 * recomputed into deviceTilt at most every 200 ms. The fused orientation provider delivers
 * headings on a single-thread executor into azimuth, and each delivery also republishes the
 * rotation category read from the smoothing listener. startOrientation must come before any
 * updates; stopOrientation tears down the sensor listener, thread, provider registration and
 * executor, while the flows keep their last values.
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
import app.brisaria.android.common.logger.BrisariaLogger
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedOrientationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

class BrisariaOrientation(context: Context) : Orientation {
    private val appContext: Context = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magneticField: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val fusedOrientationProviderClient: FusedOrientationProviderClient =
        LocationServices.getFusedOrientationProviderClient(context)

    /**
     * Epoch milliseconds after which the next tilt recomputation may run; the initial 0 lets the
     * first sensor event compute at once.
     */
    private var previousSyncTime: Long = 0L
    private var sensorThread: HandlerThread? = null
    private var executorService: ExecutorService? = null

    /**
     * Exposed as read-only StateFlows but created as MutableStateFlow, and the listeners write
     * them through asMutable().
     */
    override val azimuth: StateFlow<Int> = MutableStateFlow(0)
    override val deviceOrientationFlow: StateFlow<Orientation.DeviceOrientation> =
        MutableStateFlow(Orientation.DeviceOrientation.UNKNOWN)
    override val deviceTilt: StateFlow<Int> = MutableStateFlow(Orientation.DEFAULT_TILT)

    /**
     * Latest raw axis values copied from each sensor; both stay at zero until the first event of
     * that sensor type arrives.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val orientationEventListener = Companion.SensorEventListenerImpl()

    override val deviceOrientationAngle: Int
        get() = orientationEventListener.currentOrientation

    override val deviceOrientation: Orientation.DeviceOrientation
        get() {
            // Angles 45–150 map to LANDSCAPE_REVERSE, 151–200 to PORTRAIT_REVERSE, 201–335 to
            // LANDSCAPE, and 0–44 or 336–359 to PORTRAIT; for example, 180 gives PORTRAIT_REVERSE
            // and 340 gives PORTRAIT.
            val orientation = deviceOrientationAngle
            return if (orientation == Orientation.DeviceOrientation.NO_VALUE) {
                Orientation.DeviceOrientation.UNKNOWN
            } else if (orientation <= 335 && orientation >= 45) {
                if (45 <= orientation && orientation < 151) {
                    Orientation.DeviceOrientation.LANDSCAPE_REVERSE
                } else if (151 <= orientation && orientation < 201) {
                    Orientation.DeviceOrientation.PORTRAIT_REVERSE
                } else {
                    Orientation.DeviceOrientation.LANDSCAPE
                }
            } else {
                Orientation.DeviceOrientation.PORTRAIT
            }
        }

    private val listener: DeviceOrientationListener =
        object : DeviceOrientationListener {
            override fun onDeviceOrientationChanged(deviceOrientation: com.google.android.gms.location.DeviceOrientation) {
                // Float-to-Int conversion truncates, so a heading of 359.9 becomes 359.
                val azimuthD = deviceOrientation.headingDegrees.toInt()
                if (azimuth.value != azimuthD) {
                    azimuth.asMutable().value = azimuthD
                }
                // The category comes from the accelerometer-based angle, so deviceOrientationFlow
                // only changes when a fused heading update arrives.
                deviceOrientationFlow.asMutable().value = this@BrisariaOrientation.deviceOrientation
            }
        }

    private val sensorEventListener =
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null)
                    return

                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Accelerometer events also drive the rotation-angle smoothing, before the
                    // values are copied for the tilt calculation.
                    orientationEventListener.onSensorChanged(event)
                    System.arraycopy(
                        event.values,
                        0,
                        accelerometerReading,
                        0,
                        accelerometerReading.size,
                    )
                } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(
                        event.values,
                        0,
                        magnetometerReading,
                        0,
                        magnetometerReading.size,
                    )
                }

                // Run the rotation matrix calculation at most once every SENSOR_UPDATE_DELAY ms.
                val ct = System.currentTimeMillis()
                // Example: a computation at ct = 1000 sets the gate to 1200, so events up to 1200
                // only copy readings and the next computation runs at 1201 or later.
                if (ct > previousSyncTime) {
                    updateOrientationAngles()
                    previousSyncTime = ct + SENSOR_UPDATE_DELAY
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // NO-OP
            }
        }

    private fun updateOrientationAngles() {
        // Get the rotation matrix and orientation from the accelerometer and magnetometer readings
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // Update the tilt value
        val pitchR = orientationAngles[1]
        // getOrientation puts pitch, in radians, at index 1; a NaN result leaves deviceTilt at its
        // previous value.
        if (pitchR.isNaN()) {
            return
        }

        val tiltD = Math.toDegrees(pitchR.toDouble())
        deviceTilt.asMutable().value = tiltD.roundToInt()
    }

    override fun startOrientation() {
        // Stopping first keeps repeated starts from leaving an earlier thread, listener
        // registration or executor behind.
        stopOrientation()
        BrisariaLogger.d(TAG, "Starting orientation")

        val sThread = HandlerThread("MlyOrientation")
        sThread.start()
        val handler = Handler(sThread.looper)

        // Both sensors deliver to the same listener on the new thread's looper, so the readings
        // and the throttle field are touched from that one thread.
        sensorManager.registerListener(
            sensorEventListener,
            accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL,
            SensorManager.SENSOR_DELAY_NORMAL,
            handler,
        )
        sensorManager.registerListener(
            sensorEventListener,
            magneticField,
            SensorManager.SENSOR_DELAY_NORMAL,
            SensorManager.SENSOR_DELAY_NORMAL,
            handler,
        )
        sensorThread = sThread

        // Setup the fused orientation updates
        val executor = Executors.newSingleThreadExecutor()
        executorService = executor
        val task =
            fusedOrientationProviderClient.requestOrientationUpdates(
                DeviceOrientationRequest.Builder(20000L).build(),
                executor,
                listener,
            )

        // The registration outcome is only logged; on failure, azimuth and deviceOrientationFlow
        // stay unchanged while sensor-based tilt keeps updating.
        task
            .addOnSuccessListener {
                BrisariaLogger.i(TAG, "FOP: Registration Success")
            }.addOnFailureListener {
                BrisariaLogger.i(TAG, "FOP: Registration Failed", it)
            }
    }

    override fun stopOrientation() {
        // The listener is unregistered before the thread quits, so no further events are directed
        // at a looper that is shutting down.
        sensorManager.unregisterListener(sensorEventListener)
        sensorThread?.quitSafely()
        sensorThread = null
        // Provider updates are removed before their executor is shut down.
        fusedOrientationProviderClient.removeOrientationUpdates(listener)
        executorService?.shutdown()
        executorService = null

        BrisariaLogger.d(TAG, "Stopping orientation")
    }

    companion object {
        private const val TAG = "BrisariaOrientation"
        /**
         * 180/π, used to convert radians to degrees.
         */
        private const val ONE_EIGHTY_OVER_PI = 57.29578f
        private const val SENSOR_UPDATE_DELAY: Long = 200 // 200ms

        /**
         * Turns accelerometer samples into a screen rotation angle of 0 to 359 degrees. It handles
         * at most one sample per 50 ms, skips shakes and near-flat poses, and moves the angle at
         * most 10 degrees per accepted sample.
         */
        private class SensorEventListenerImpl : SensorEventListener {
            /**
             * Starts at NO_VALUE (-1) and is read from the fused-provider thread through
             * deviceOrientationAngle.
             */
            var currentOrientation = Orientation.DeviceOrientation.NO_VALUE
            private var _updateTime: Long = 0
            private var _lastX = 0.0f
            private var _lastY = 0.0f
            private var _lastZ = 0.0f

            override fun onSensorChanged(event: SensorEvent) {
                val values = event.values
                var newOrientation = Orientation.DeviceOrientation.NO_VALUE
                // Axes are negated before use; magnitude is the squared length of the x-y
                // component, compared against z squared below.
                val x = -values[_DATA_X]
                val y = -values[_DATA_Y]
                val z = -values[_DATA_Z]
                val magnitude = x * x + y * y

                // don't process more than every 50ms
                val time = System.currentTimeMillis()
                val timeDiff = time - _updateTime
                if (timeDiff < orientationSensorRefreshMillis) {
                    return
                }
                _updateTime = time

                // check if we're in shake mode, and try to ignore quick shakes in the orientation
                val shakeSpeed = abs(x + y + z - _lastX - _lastY - _lastZ) / timeDiff * 10000
                _lastX = x
                _lastY = y
                _lastZ = z
                if (shakeSpeed > maxShakeSpeed) {
                    return
                }

                // Don't trust the angle if the magnitude is small compared to the z value
                if (magnitude * 4 >= z * z) {
                    // Upright portrait trace: raw y ≈ +9.8 and x ≈ 0 give atan2(9.8, 0) = 90
                    // degrees, so newOrientation is 0.
                    val angle = atan2((-y).toDouble(), x.toDouble()).toFloat() * ONE_EIGHTY_OVER_PI
                    newOrientation = 90 - angle.roundToInt()
                    // normalize to 0 - 359 range
                    while (newOrientation >= 360) {
                        newOrientation -= 360
                    }
                    // 90 minus an atan2 angle lies in -90..270, so negative results are wrapped;
                    // for example, -45 becomes 315.
                    while (newOrientation < 0) {
                        newOrientation += 360
                    }
                }

                if (newOrientation != currentOrientation) {
                    // Steps the shorter way round, capped at maxTurnDegrees. From 350 toward 20,
                    // diff is 30, so the angle goes to 0, then 10 and 20 on later samples. From
                    // the initial -1 toward 90, diff is 91 and the first step lands at 9.
                    val diff: Int = (newOrientation - currentOrientation + 360) % 360
                    currentOrientation = if (diff < 180) {
                        val amount: Int = min(
                            diff,
                            maxTurnDegrees,
                        )
                        (currentOrientation + amount + 360) % 360
                    } else {
                        val amount: Int = min(
                            360 - diff,
                            maxTurnDegrees,
                        )
                        (currentOrientation - amount + 360) % 360
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // NO-OP
            }

            companion object {
                private const val _DATA_X = 0
                private const val _DATA_Y = 1
                private const val _DATA_Z = 2
                private const val maxShakeSpeed = 50
                private const val maxTurnDegrees = 10
                private const val orientationSensorRefreshMillis = 50
            }
        }
    }
}
