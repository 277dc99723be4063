/* Stand-in for the MapLibre renderer: receives the heading that a compass engine reads. */
package com.mapbox.mapboxsdk.location;

public interface CompassListener {
    void onCompassChanged(float userHeading);
}
