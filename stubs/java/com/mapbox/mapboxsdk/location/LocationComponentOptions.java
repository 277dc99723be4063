/* Stand-in for the MapLibre renderer: how the device's position would be drawn; nothing is drawn here. */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
