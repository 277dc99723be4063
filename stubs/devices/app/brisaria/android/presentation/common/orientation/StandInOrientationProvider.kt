package app.brisaria.android.presentation.common.orientation

/*
 * Stand-in for Google Play services' fused orientation provider under Robolectric (test only), which
 * has no Play services: LocationServices hands out a client that keeps the listeners asking for
 * updates, and heading(degrees) sends each of them, on its executor, a device orientation with that
 * heading, as the provider does when the phone turns. Use it with
 * @Config(shadows = [StandInOrientationProvider::class]).
 */

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.DeviceOrientation
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedOrientationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(LocationServices::class)
class StandInOrientationProvider {
    companion object {
        private val listeners = ConcurrentHashMap<DeviceOrientationListener, Executor>()

        private val client = object : FusedOrientationProviderClient {
            override fun requestOrientationUpdates(request: DeviceOrientationRequest, executor: Executor, listener: DeviceOrientationListener): Task<Void> {
                listeners[listener] = executor
                return Tasks.forResult(null)
            }

            override fun removeOrientationUpdates(listener: DeviceOrientationListener): Task<Void> {
                listeners.remove(listener)
                return Tasks.forResult(null)
            }

            override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException("no Play services here")
        }

        @Implementation
        @JvmStatic
        fun getFusedOrientationProviderClient(context: Context): FusedOrientationProviderClient = client

        /** Tells every listener that the phone's heading is [degrees] (0 to 360, north 0). */
        fun heading(degrees: Float) = listeners.forEach { (listener, executor) ->
            val orientation = DeviceOrientation.Builder(floatArrayOf(0f, 0f, 0f, 1f), degrees, 5f, SystemClock.elapsedRealtimeNanos()).build()
            executor.execute { listener.onDeviceOrientationChanged(orientation) }
        }

        @Resetter
        @JvmStatic
        fun reset() = listeners.clear()
    }
}
