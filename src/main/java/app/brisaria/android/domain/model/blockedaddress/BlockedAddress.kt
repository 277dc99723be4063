package app.brisaria.android.domain.model.blockedaddress

/**
 * Implementations are expected to compare by key, name and coordinates, never by creationDate.
 */
interface BlockedAddress {
    val longitude: Double
    val latitude: Double
    val name: String
    val key: String

    /**
     * The last time this address was blocked expressed in milliseconds since epoch
     */
    val creationDate: Long
}
