/*
 * Stand-in for the MapLibre renderer: a map style. It keeps its address and the sources, layers
 * (bottom first) and images that the app adds; the style document itself is not fetched. Once a
 * newer style replaces it, using it throws IllegalStateException.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sources are kept by id in insertion order, layers in a list whose index 0 is the lowest, and
 * images by name. The package-private loaded() and replaced() set the state, and after replaced()
 * every public method but isFullyLoaded throws, since layer calls go through getLayer and so
 * through check. addLayerBelow with a null or unknown below inserts at size(), which is the top.
 */
public class Style {
    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;
    private boolean replaced;

    Style(Builder builder) {
        uri = builder.uri;
    }

    void loaded() {
        fullyLoaded = true;
    }

    void replaced() {
        replaced = true;
        fullyLoaded = false;
    }

    private void check(String method) {
        if (replaced) throw new IllegalStateException("Calling " + method + " when a newer style is loading or has loaded");
    }

    public String getUri() {
        check("getUri");
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public Source getSource(String id) {
        check("getSource");
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) getSource(id);
    }

    public List<Source> getSources() {
        check("getSources");
        return new ArrayList<>(sources.values());
    }

    public void addSource(Source source) {
        check("addSource");
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    /** A source that a layer still uses stays. */
    public boolean removeSource(String sourceId) {
        check("removeSource");
        for (Layer layer : layers) {
            if (sourceId.equals(layer.getSourceId())) return false;
        }
        return sources.remove(sourceId) != null;
    }

    public boolean removeSource(Source source) {
        return removeSource(source.getId());
    }

    public Layer getLayer(String id) {
        check("getLayer");
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    public List<Layer> getLayers() {
        check("getLayers");
        return new ArrayList<>(layers);
    }

    public void addLayer(Layer layer) {
        addLayerBelow(layer, null);
    }

    /** Adds the layer under the named one, or on top when there is no such layer. */
    public void addLayerBelow(Layer layer, String below) {
        if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        int index = layers.indexOf(below == null ? null : getLayer(below));
        layers.add(index < 0 ? layers.size() : index, layer);
    }

    public boolean removeLayer(String layerId) {
        return layers.remove(getLayer(layerId));
    }

    public boolean removeLayer(Layer layer) {
        return removeLayer(layer.getId());
    }

    public void addImage(String name, Bitmap image) {
        check("addImage");
        images.put(name, image);
    }

    public void removeImage(String name) {
        check("removeImage");
        images.remove(name);
    }

    public Bitmap getImage(String id) {
        check("getImage");
        return images.get(id);
    }

    public static class Builder {
        private String uri;

        public Builder fromUrl(String url) {
            uri = url;
            return this;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
