/* Stand-in for the MapLibre annotation plugin: keeps the icons put on one map's style. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
    private final List<SymbolOptions> symbols = new ArrayList<>();

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {}

    public void create(SymbolOptions options) {
        symbols.add(options);
    }
}
