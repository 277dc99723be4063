/*
 * Holds a blocked address's coordinates, name, key and creation time, and can also be built
 * directly from a searched map location.
 */
package app.brisaria.android.domain.model.blockedaddress

import app.brisaria.android.domain.model.location.SearchedMapLocation

internal class BlockedAddressImpl(
    override val longitude: Double,
    override val latitude: Double,
    override val name: String,
    override val key: String,
    override val creationDate: Long,
) : BlockedAddress {

    /**
     * Copies the position, name and key from the search result and stamps creationDate with the
     * current wall-clock time in milliseconds.
     */
    constructor(searchedMapLocation: SearchedMapLocation) : this(
        longitude = searchedMapLocation.location.longitude,
        latitude = searchedMapLocation.location.latitude,
        name = searchedMapLocation.name,
        key = searchedMapLocation.key,
        creationDate = System.currentTimeMillis(),
    )

    /**
     * Equal addresses always share a key, so hashing by key alone agrees with equals.
     */
    override fun hashCode(): Int = key.hashCode()

    override fun equals(other: Any?): Boolean =
        other != null
            && other is BlockedAddress
            && other.key == key
            && other.name == name
            && other.longitude == longitude
            && other.latitude == latitude

    override fun toString(): String = name
}
