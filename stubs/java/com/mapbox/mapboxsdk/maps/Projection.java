/*
 * Stand-in for the MapLibre renderer: turns coordinates into view pixels and back for the current
 * camera, with Web Mercator tiles of 512 density-independent pixels; the camera's tilt is ignored.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Maps a coordinate to view pixels by taking its Web Mercator offset from the camera target,
 * scaling it by 512 × density × 2^zoom and rotating it by the bearing about the view centre;
 * fromScreenLocation undoes the rotation and scale, then inverts the Mercator y.
 */
public class Projection {
    private static final double TILE_SIZE = 512;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera);
        double dx = (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * scale;
        double dy = (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * scale;
        double bearing = Math.toRadians(camera.bearing);
        return new PointF(
            (float) (mapView.getWidth() / 2.0 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
            (float) (mapView.getHeight() / 2.0 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera);
        double sx = point.x - mapView.getWidth() / 2.0;
        double sy = point.y - mapView.getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double x = x(camera.target.getLongitude()) + (sx * Math.cos(bearing) - sy * Math.sin(bearing)) / scale;
        double y = y(camera.target.getLatitude()) + (sx * Math.sin(bearing) + sy * Math.cos(bearing)) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double scale(CameraPosition camera) {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
