/* Stand-in for the MapLibre renderer: how the camera follows the device. */
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    private CameraMode() {}

    /** The camera does not follow the device. */
    public static final int NONE = 0;
    /** The camera follows the device's position. */
    public static final int TRACKING = 1;
    /** ...and turns with the compass heading. */
    public static final int TRACKING_COMPASS = 2;
    /** ...and turns with the direction of travel. */
    public static final int TRACKING_GPS = 3;
    /** ...with north up. */
    public static final int TRACKING_GPS_NORTH = 4;
}
