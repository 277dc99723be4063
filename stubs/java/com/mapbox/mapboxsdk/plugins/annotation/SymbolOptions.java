/* Stand-in for the MapLibre annotation plugin: an icon to put on the map; nothing is drawn. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float iconRotate;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconRotate(Float iconRotate) {
        this.iconRotate = iconRotate;
        return this;
    }
}
