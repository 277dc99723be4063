package app.brisaria.android.playground.common

import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Result for a sequence, always holding the `original` pin; on success the resulting `vps` pin
 * is available as well.
 */
sealed class VpsSequenceResults (val original: Companion.MapObject) {
    /**
     * The result is not available yet.
     */
    class Loading(original: Companion.MapObject) : VpsSequenceResults(original)

    /**
     * The result is available in [vps].
     */
    class Success(original: Companion.MapObject, val vps: Companion.MapObject) : VpsSequenceResults(original)

    /**
     * No result could be computed, only the original map object is known.
     */
    class Fail(original: Companion.MapObject) : VpsSequenceResults(original)

    /**
     * Nesting inside the companion means callers name the type as Companion.MapObject, as the
     * subclass constructors do.
     */
    companion object {
        /**
         * Position and heading of one pin. Every state holds the original, and Success adds the
         * vps one.
         */
        data class MapObject(val latLong: LatLng, val azimuth: Double)
    }
}
