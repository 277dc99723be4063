/* Stand-in for the MapLibre renderer: a source of vector tiles, which are never fetched here. */
package com.mapbox.mapboxsdk.style.sources;

public class VectorSource extends Source {
    private final TileSet tileSet;

    public VectorSource(String id, TileSet tileSet) {
        super(id);
        this.tileSet = tileSet;
    }

    public TileSet getTileSet() {
        return tileSet;
    }
}
