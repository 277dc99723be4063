/* Stand-in for the MapLibre renderer: a position that a location engine found. */
package com.mapbox.mapboxsdk.location.engine;

import android.location.Location;

public class LocationEngineResult {
    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
