/*
 * Orders FeedItem values newest first by passing b before a to compareValues on createdAtSeconds;
 * other element types throw ClassCastException.
 */
package app.brisaria.android.data.captures.remote

import app.brisaria.android.data.captures.remote.network.api.feed.FeedItem

import kotlin.comparisons.compareValues

class RemoteCapturesByCreatedAtDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as FeedItem).createdAtSeconds, (a as FeedItem).createdAtSeconds)
}
