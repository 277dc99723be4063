/* Stand-in for the MapLibre renderer: told when the location component's camera mode changes. */
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    /** A gesture moved the camera, which ended the tracking. */
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
