/*
 * Describes one map search result by its position, name, key, images and type.
 */
package app.brisaria.android.domain.model.location

import android.location.Location

interface SearchedMapLocation {
    val location: Location
    val name: String
    val type: Type
    val typeString: String
    val key: String
    val images: List<String>

    companion object {
        // Each id is the raw text that a type string must equal exactly to map to that constant.
        enum class Type(val id: String) {
            ADDRESS("address"), COUNTRY("country"), CITY("city"), OTHER("other")
        }
    }
}
