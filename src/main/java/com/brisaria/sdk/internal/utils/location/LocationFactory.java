/*
 * Creates an empty Android Location for the given provider name.
 */
package com.brisaria.sdk.internal.utils.location;

import android.location.Location;

public class LocationFactory {
    public static Location newLocation(String provider) {
        return new Location(provider);
    }
}
