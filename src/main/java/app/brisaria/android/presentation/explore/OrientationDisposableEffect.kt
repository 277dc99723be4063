/*
 * Cleanup result for a Compose disposable effect that stops orientation tracking when the effect
 * leaves composition.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.runtime.DisposableEffectResult

import app.brisaria.android.presentation.common.orientation.Orientation

/**
 * Passing a non-null external orientation makes dispose do nothing.
 */
class OrientationDisposableEffect(
    private val externalOrientation: Orientation?,
    private val orientation: Orientation
) : DisposableEffectResult {
    override fun dispose() {
        // Disable compass only needed when internally registered
        if (externalOrientation == null) {
            orientation.stopOrientation()
        }
    }

}
