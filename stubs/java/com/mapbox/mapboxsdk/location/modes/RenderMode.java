/* Stand-in for the MapLibre renderer: how the device's position would be drawn (nothing is). */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    private RenderMode() {}

    public static final int NORMAL = 0;
    /** With the compass heading. */
    public static final int COMPASS = 1;
}
