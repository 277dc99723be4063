/*
 * Adapts a LocationTracker to the map library's LocationEngine interface, so the map's location
 * component reads positions from the app's tracker. Requesting updates registers one tracker
 * listener. That listener stores each fix and forwards it to the map's callback, and removing
 * updates unregisters it. getLastLocation reads the tracker first and falls back to the stored
 * fix. The shared listener and last fix are guarded by @Synchronized on the getLastLocation,
 * requestLocationUpdates and removeLocationUpdates(callback) overrides.
 */
package app.brisaria.android.common.mapbox

import android.app.PendingIntent
import android.location.Location
import android.os.Looper

import androidx.compose.runtime.internal.StabilityInferred

import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.logger.BrisariaLogger

import com.mapbox.mapboxsdk.location.engine.LocationEngine
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult

@StabilityInferred(parameters = 0)
class BrisariaLocationEngine(
    private val locationTracker: LocationTracker,
) : LocationEngine {

    /**
     * The single listener currently registered with the tracker; null when no updates are
     * requested.
     */
    private var locationListener: LocationTracker.Listener? = null
    /**
     * The most recent fix delivered through the listener, used by getLastLocation when the tracker
     * has none.
     */
    private var lastLocation: Location? = null

    companion object {
        private class MissingLastLocationException(message: String) : Exception(message)
    }

    @Synchronized
    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        BrisariaLogger.i("BrisariaLocationEngine", "last Location")
        (locationTracker.location ?: lastLocation)?.let {
            callback.onSuccess(LocationEngineResult.create(it))
        } ?: run {
            callback.onFailure(MissingLastLocationException("No last location"))
        }
    }

    @Synchronized
    override fun requestLocationUpdates(
        request: LocationEngineRequest,
        callback: LocationEngineCallback<LocationEngineResult>,
        looper: Looper?
    ) {
        BrisariaLogger.i("BrisariaLocationEngine", "request location (looper)")
        val _locationListener = object : LocationTracker.Listener {
            override fun onLocationChanged(location: Location) {
                BrisariaLogger.i("BrisariaLocationEngine", "on location changed (looper)")
                lastLocation = location
                callback.onSuccess(LocationEngineResult.create(location))
            }

            // The map callback is not told when a provider is lost, so no failure reaches it from
            // here.
            override fun onLocationLost(provider: LocationTracker.Provider) {}
        }
        // Unregistering the previous listener first keeps at most one active, so a repeated
        // request replaces the earlier callback rather than adding a second one.
        locationListener?.let { locationTracker.removeLocationListener(it) }
        locationListener = _locationListener
        locationTracker.addLocationListener(_locationListener)
    }

    @Synchronized
    override fun requestLocationUpdates(
        request: LocationEngineRequest,
        pendingIntent: PendingIntent?,
    ) {
        throw NotImplementedError("Can't request updates: we don't track location with PendingIntent")
    }

    @Synchronized
    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
        BrisariaLogger.i("BrisariaLocationEngine", "remove location (looper)")
        // The callback argument is not compared: whichever listener is current gets removed, and a
        // second call finds null and does nothing.
        locationListener?.run {
            locationTracker.removeLocationListener(this)
            locationListener = null
        }
    }

    override fun removeLocationUpdates(pendingIntent: PendingIntent?) {
        // pendingIntent is not used in the implementation
        throw NotImplementedError("Can't remove listener: we don't track location with PendingIntent")
    }
}
