/* Stand-in for the MapLibre renderer: the camera changes that the app asks for. */
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition.Builder().target(latLng).build();
    }

    /** Centres the box and zooms so that it fills the view less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            PointF northEast = map.getProjection().toScreenLocation(new LatLng(bounds.latitudeNorth, bounds.longitudeEast));
            PointF southWest = map.getProjection().toScreenLocation(new LatLng(bounds.latitudeSouth, bounds.longitudeWest));
            double scale = Math.min(
                    (map.getWidth() - 2 * padding) / Math.abs(northEast.x - southWest.x),
                    (map.getHeight() - 2 * padding) / Math.abs(northEast.y - southWest.y));
            double zoom = map.getCameraPosition().zoom + Math.log(scale) / Math.log(2);
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).build();
        };
    }
}
