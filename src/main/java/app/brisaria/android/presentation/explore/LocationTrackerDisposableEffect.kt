/*
 * Cleanup result for a Compose disposable effect that stops location updates when the effect
 * leaves composition.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.runtime.DisposableEffectResult

import app.brisaria.android.common.device.location.LocationTracker

/**
 * The second tracker is the one stopped; the first only decides whether that happens.
 */
class LocationTrackerDisposableEffect(
    private val externalLocationTracker: LocationTracker?,
    private val locationTracker: LocationTracker
) : DisposableEffectResult {

    override fun dispose() {
        // Stop location updates only when internally registered
        if (externalLocationTracker == null) {
            locationTracker.stopUpdates()
        }
    }
}
