/* Stand-in for the MapLibre renderer: how often the location component asks for positions. */
package com.mapbox.mapboxsdk.location.engine;

public class LocationEngineRequest {
    private final long interval;

    public LocationEngineRequest(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
