/*
 * Stand-in for the MapLibre renderer: the default location engine, which the location component
 * uses when it is activated without one. It takes the GPS provider's fixes from the platform.
 */
package com.mapbox.mapboxsdk.location.engine;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class AndroidLocationEngine implements LocationEngine {
    private final LocationManager locationManager;
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();

    public AndroidLocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        // Only the GPS provider's last fix is read, whereas the library's engine tries the other
        // providers before failing.
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) callback.onSuccess(LocationEngineResult.create(last));
        else callback.onFailure(new Exception("No last location"));
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onSuccess(LocationEngineResult.create(location));
        listeners.put(callback, listener);
        // Minimum distance is fixed at 0 and the provider at GPS, where the library uses the
        // request's displacement and priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener, looper);
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, pendingIntent);
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
    }
}
