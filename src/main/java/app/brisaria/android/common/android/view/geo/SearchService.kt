package app.brisaria.android.common.android.view.geo

import androidx.annotation.WorkerThread
import app.brisaria.android.domain.model.location.SearchedMapLocation

/**
 * Looks up map locations matching a search string, on a worker thread.
 */
interface SearchService {
    @WorkerThread
    fun searchFor(searchToken: String): List<SearchedMapLocation>
}
