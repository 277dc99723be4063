/* Stand-in for the MapLibre renderer: receives what a location engine finds. */
package com.mapbox.mapboxsdk.location.engine;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
