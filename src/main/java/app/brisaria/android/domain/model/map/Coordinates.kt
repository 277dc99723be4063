/*
 * Exposes a latitude and longitude pair for map positions.
 */
package app.brisaria.android.domain.model.map

interface Coordinates {
    val latitude: Double
    val longitude: Double
}
