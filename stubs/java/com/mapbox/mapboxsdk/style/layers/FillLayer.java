/* Stand-in for the MapLibre renderer: a fill layer (see Layer); nothing is drawn. */
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
