/*
 * Stand-in for the MapLibre renderer (its native library has no build for this machine): a plain
 * FrameLayout that draws nothing. It owns one MapboxMap, hands it out on the main looper, turns a
 * tap into a map click and a drag into a camera move, and keeps the camera across a saved state.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapview_camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final GestureDetector gestureDetector;
    private boolean destroyed;
    private int maximumFps;

    public MapView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                mapboxMap.onScroll(distanceX, distanceY);
                return true;
            }
        });
    }

    /** The map is handed over on the main looper, never after onDestroy. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) callback.onMapReady(mapboxMap);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setMaximumFps(int maximumFps) {
        this.maximumFps = maximumFps;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            mapboxMap.setCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3], camera[4]));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {
            camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing
        });
    }

    /** The location component follows the device only between onStart and onStop. */
    public void onStart() {
        mapboxMap.getLocationComponent().onStart();
    }

    public void onStop() {
        mapboxMap.getLocationComponent().onStop();
    }

    // Nothing is drawn, so there is nothing to pause, resume or free.
    public void onResume() {}

    public void onPause() {}

    public void onLowMemory() {}

    public void onDestroy() {
        destroyed = true;
        mapboxMap.getLocationComponent().onStop();
    }
}
