/* Stand-in for the MapLibre renderer: a source of headings for the location component. */
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {
    void addCompassListener(CompassListener compassListener);

    void removeCompassListener(CompassListener compassListener);

    float getLastHeading();

    int getLastAccuracySensorStatus();
}
