/* Stand-in for the MapLibre renderer: a source of device positions for the location component. */
package com.mapbox.mapboxsdk.location.engine;

import android.app.PendingIntent;
import android.os.Looper;

public interface LocationEngine {
    void getLastLocation(LocationEngineCallback<LocationEngineResult> callback);

    void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper);

    void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent);

    void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback);

    void removeLocationUpdates(PendingIntent pendingIntent);
}
