/*
 * Declares search of map locations by free text, with results localized for a given locale.
 */
package app.brisaria.android.domain.controller.location

import app.brisaria.android.domain.model.location.SearchedMapLocation
import java.util.Locale

interface LocationSearchController {
    fun searchFor(searchToken: String, locale: Locale): List<SearchedMapLocation>
}
