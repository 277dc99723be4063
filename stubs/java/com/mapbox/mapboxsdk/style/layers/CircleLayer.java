/* Stand-in for the MapLibre renderer: a circle layer (see Layer); nothing is drawn. */
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
