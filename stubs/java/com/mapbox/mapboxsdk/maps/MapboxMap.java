/*
 * Stand-in for the MapLibre renderer (its native library has no build for this machine): the map
 * of one MapView. It keeps the camera, the style, the click listeners, the location component and
 * the annotations, and answers feature queries from the GeoJSON sources' data; it draws nothing,
 * so camera animations end at once and vector tiles are never fetched.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(), 0, 0, 0);
    private double maxZoom = MAX_ZOOM;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(this, mapView);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /** Values the update leaves unset keep the current ones; the zoom stays within 0 and the maximum. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        cameraPosition = new CameraPosition(
            next.target != null ? next.target : cameraPosition.target,
            Double.isNaN(next.zoom) ? cameraPosition.zoom : Math.max(0, Math.min(maxZoom, next.zoom)),
            Double.isNaN(next.tilt) ? cameraPosition.tilt : next.tilt,
            Double.isNaN(next.bearing) ? cameraPosition.bearing : (next.bearing % 360 + 360) % 360);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.min(maxZoom, MAX_ZOOM);
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    /**
     * The new style loads on the main looper; the one before it can no longer be used. The callback
     * and those waiting in getStyle run once it has loaded, unless another style replaced it first.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.replaced();
        Style loading = new Style(builder);
        style = loading;
        mainHandler.post(() -> {
            if (style != loading) return;
            loading.loaded();
            if (callback != null) callback.onStyleLoaded(loading);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded onStyleLoaded : waiting) onStyleLoaded.onStyleLoaded(loading);
        });
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (getStyle() != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    /**
     * The features of the given layers (all layers when none is named), topmost layer first, that
     * the layer would show at the current zoom and that have a coordinate inside the box. Only
     * GeoJSON sources hold features here.
     */
    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        Style loaded = getStyle();
        if (loaded == null) return found;
        RectF box = new RectF(coordinates);
        box.sort();
        List<Layer> layers = loaded.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = loaded.getSource(layer.getSourceId());
            if ((layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId()))
                || cameraPosition.zoom < layer.getMinZoom() || cameraPosition.zoom >= layer.getMaxZoom()
                || !(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                for (Point point : TurfMeta.coordAll(feature, false)) {
                    PointF pixel = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    if (box.left <= pixel.x && pixel.x <= box.right && box.top <= pixel.y && pixel.y <= box.bottom) {
                        found.add(feature);
                        break;
                    }
                }
            }
        }
        return found;
    }

    public void addPolyline(PolylineOptions polylineOptions) {
        polylines.add(polylineOptions);
    }

    /** Removes the annotations. */
    public void clear() {
        polylines.clear();
    }

    /** A tap goes to the click listeners in turn until one consumes it. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            if (listener.onMapClick(latLng)) return;
        }
    }

    /** A drag moves the camera with the finger and ends camera tracking. */
    void onScroll(float distanceX, float distanceY) {
        if (!uiSettings.isScrollGesturesEnabled()) return;
        LatLng target = projection.fromScreenLocation(
            new PointF(mapView.getWidth() / 2f + distanceX, mapView.getHeight() / 2f + distanceY));
        locationComponent.onCameraMovedByGesture();
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
