package app.brisaria.android.common.design.components

/**
 * Holds the search bar's query and the status of the search bar.
 *
 * @param query The query string to be used in the search
 * @param isSearchActive The current status of the search bar.
 */
data class BrisariaSearchBarState(
    val query: String,
    val isSearchActive: Boolean
)
