package app.brisaria.android.domain.model.capture

import androidx.annotation.WorkerThread

import app.brisaria.android.common.network.common.Resource

import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow always holds a current value, so new collectors get the latest Resource immediately.
 */
interface CaptureFetcher {
    /**
     * User's captured images
     */
    val captures: StateFlow<Resource<List<Capture>>>

    /**
     * Load more if available.
     * [captures] may be set with the new data if there are new available.
     */
    @WorkerThread
    suspend fun loadMore()

    /**
     * Reload the captures.
     * [captures] may be set with the new data.
     */
    @WorkerThread
    suspend fun reload()

    /**
     * Clear the captures values.
     */
    fun onClean()
}
