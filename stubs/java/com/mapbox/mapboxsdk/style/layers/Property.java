/* Stand-in for the MapLibre renderer: values of layer properties. */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    private Property() {}

    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
}
