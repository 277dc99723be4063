/*
 * Stand-in for the MapLibre renderer (its native library has no build for this machine): the
 * library's entry point. Nothing needs initialising, so getInstance only hands out the one instance.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    private Mapbox() {}

    public static synchronized Mapbox getInstance(Context context, String apiKey) {
        if (instance == null) instance = new Mapbox();
        return instance;
    }
}
