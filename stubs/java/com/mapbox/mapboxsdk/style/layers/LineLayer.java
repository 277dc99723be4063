/* Stand-in for the MapLibre renderer: a line layer (see Layer); nothing is drawn. */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
