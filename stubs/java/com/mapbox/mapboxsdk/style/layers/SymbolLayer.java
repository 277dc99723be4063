/* Stand-in for the MapLibre renderer: a symbol layer (see Layer); nothing is drawn. */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
