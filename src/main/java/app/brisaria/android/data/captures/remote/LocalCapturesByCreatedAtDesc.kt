/*
 * Orders CachedCaptureEntity rows newest first by passing b before a to compareValues on
 * createdAtSeconds; any other element type throws ClassCastException.
 */
package app.brisaria.android.data.captures.remote

import app.brisaria.android.data.captures.remote.cache.CachedCaptureEntity

import kotlin.comparisons.compareValues

class LocalCapturesByCreatedAtDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as CachedCaptureEntity).createdAtSeconds, (a as CachedCaptureEntity).createdAtSeconds)
}
