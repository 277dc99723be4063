/*
 * Stand-in for the MapLibre renderer (its native library has no build for this machine): the
 * map's location component. Once activated and enabled, and while its map is not stopped, it takes
 * positions from its location engine and headings from its compass engine, keeps the last ones and
 * moves the camera by its camera mode; it draws nothing.
 */
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent {
    private static final long UPDATE_INTERVAL = 1000;

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final LocationEngineCallback<LocationEngineResult> locationCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) {
                lastKnownLocation = result.getLastLocation();
                followDevice();
            }
        }

        @Override
        public void onFailure(Exception exception) {}
    };
    private final CompassListener compassListener = heading -> {
        lastHeading = heading;
        followDevice();
    };
    private LocationComponentActivationOptions activationOptions;
    private LocationEngine locationEngine;
    /**
     * This is null until setCompassEngine is called, so TRACKING_COMPASS turns to heading 0 here;
     * the library's component builds a sensor-based compass engine of its own when activated.
     */
    private CompassEngine compassEngine;
    private boolean enabled;
    private boolean stopped;
    private boolean listening;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastKnownLocation;
    private float lastHeading;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        boolean wasListening = listening;
        listen(false);
        activationOptions = options;
        locationEngine = options.locationEngine() == null && options.useDefaultLocationEngine()
            ? new com.mapbox.mapboxsdk.location.engine.AndroidLocationEngine(options.context()) : options.locationEngine();
        listen(wasListening);
    }

    public boolean isLocationComponentActivated() {
        return activationOptions != null;
    }

    private void checkActivated() {
        // Before activation this stub throws IllegalStateException, while the library throws its
        // own LocationComponentNotInitializedException, so code that catches that type won't catch
        // this one.
        if (activationOptions == null) throw new IllegalStateException("The location component must be activated first");
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
        listen(enabled && !stopped);
    }

    /** Called when the map view starts. */
    public void onStart() {
        stopped = false;
        listen(enabled);
    }

    /** Called when the map view stops. */
    public void onStop() {
        stopped = true;
        listen(false);
    }

    private void listen(boolean listen) {
        if (listen == listening) return;
        listening = listen;
        if (locationEngine != null) {
            if (listen) {
                locationEngine.getLastLocation(locationCallback);
                locationEngine.requestLocationUpdates(new LocationEngineRequest(UPDATE_INTERVAL), locationCallback, Looper.getMainLooper());
            } else {
                locationEngine.removeLocationUpdates(locationCallback);
            }
        }
        if (compassEngine != null) {
            if (listen) compassEngine.addCompassListener(compassListener);
            else compassEngine.removeCompassListener(compassListener);
        }
    }

    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    public void setCompassEngine(CompassEngine compassEngine) {
        boolean wasListening = listening;
        listen(false);
        this.compassEngine = compassEngine;
        listen(wasListening);
    }

    /**
     * The library checks activation here too and throws before it; this stub returns null instead.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        if (cameraMode != this.cameraMode) {
            this.cameraMode = cameraMode;
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingChanged(cameraMode);
            }
        }
        followDevice();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    /** Called by the map when a gesture moves the camera: tracking ends. */
    public void onCameraMovedByGesture() {
        if (cameraMode == CameraMode.NONE) return;
        cameraMode = CameraMode.NONE;
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
            listener.onCameraTrackingDismissed();
            listener.onCameraTrackingChanged(cameraMode);
        }
    }

    private void followDevice() {
        if (cameraMode == CameraMode.NONE) return;
        CameraPosition.Builder camera = new CameraPosition.Builder();
        if (lastKnownLocation != null) {
            camera.target(new LatLng(lastKnownLocation));
            if (cameraMode == CameraMode.TRACKING_GPS) camera.bearing(lastKnownLocation.getBearing());
        }
        if (cameraMode == CameraMode.TRACKING_GPS_NORTH) camera.bearing(0);
        if (cameraMode == CameraMode.TRACKING_COMPASS) camera.bearing(lastHeading);
        // The camera jumps straight to the new position, whereas the library animates the move.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }
}
