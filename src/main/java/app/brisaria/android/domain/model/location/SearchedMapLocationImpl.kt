/*
 * Implements a map search result whose Type is parsed once from its raw type string.
 */
package app.brisaria.android.domain.model.location

import android.location.Location
import app.brisaria.android.domain.model.location.SearchedMapLocation.Companion.Type

class SearchedMapLocationImpl(override val location: Location,
                              override val name: String,
                              override val typeString: String,
                              override val key: String,
                              override val images: List<String> = emptyList()) : SearchedMapLocation {
    /**
     * This is computed in the initializer, so it always reflects the typeString passed in and
     * never changes.
     */
    override val type: Type = parseType(typeString)

    /**
     * The hash uses only location; equal objects share a location, so the hash stays consistent
     * with equals.
     */
    override fun hashCode() = location.hashCode()

    override fun toString() = name

    /**
     * Compares against any SearchedMapLocation and ignores images, so two results that differ only
     * in images are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is SearchedMapLocation) {
            location == other.location
                    && name == other.name
                    && typeString == other.typeString
                    && key == other.key
        } else {
            false
        }
    }

    /**
     * Matching is exact, so "City" or any unknown string yields OTHER.
     */
    private fun parseType(typeString: String): SearchedMapLocation.Companion.Type {
        return if (typeString == Type.ADDRESS.id) Type.ADDRESS
        else if (typeString == Type.CITY.id) Type.CITY
        else if (typeString == Type.COUNTRY.id) Type.COUNTRY
        else Type.OTHER
    }

}
