package app.brisaria.android.domain.model.map

/**
 * Coordinates that Gson writes and reads back by these field names.
 */
class CoordinatesImpl(override val latitude: Double, override val longitude: Double) : Coordinates
