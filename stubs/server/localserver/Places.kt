/*
 * Part of the local server (see LocalServer.kt): the place data it holds, which location search
 * matches by name and which the leaderboards and sequence time zones are computed over. Boxes are
 * [west, south, east, north] in degrees.
 */
package localserver

class Place(val key: String, val name: String, val type: String, val box: DoubleArray, val timezone: String) {
    val center get() = listOf((box[0] + box[2]) / 2, (box[1] + box[3]) / 2)
    fun contains(latitude: Double, longitude: Double) =
        longitude >= box[0] && latitude >= box[1] && longitude <= box[2] && latitude <= box[3]
}

val PLACES = listOf(
    Place("country_de", "Germany", "country", doubleArrayOf(5.87, 47.27, 15.04, 55.06), "Europe/Berlin"),
    Place("country_fr", "France", "country", doubleArrayOf(-5.14, 41.33, 9.56, 51.09), "Europe/Paris"),
    Place("country_es", "Spain", "country", doubleArrayOf(-9.39, 35.95, 3.04, 43.75), "Europe/Madrid"),
    Place("country_it", "Italy", "country", doubleArrayOf(6.63, 36.62, 18.52, 47.09), "Europe/Rome"),
    Place("country_se", "Sweden", "country", doubleArrayOf(11.03, 55.34, 24.17, 69.06), "Europe/Stockholm"),
    Place("city_berlin", "Berlin", "city", doubleArrayOf(13.09, 52.34, 13.76, 52.68), "Europe/Berlin"),
    Place("city_munich", "Munich", "city", doubleArrayOf(11.36, 48.06, 11.72, 48.25), "Europe/Berlin"),
    Place("city_hamburg", "Hamburg", "city", doubleArrayOf(9.73, 53.39, 10.33, 53.74), "Europe/Berlin"),
    Place("city_paris", "Paris", "city", doubleArrayOf(2.22, 48.82, 2.47, 48.90), "Europe/Paris"),
    Place("city_lyon", "Lyon", "city", doubleArrayOf(4.77, 45.71, 4.90, 45.81), "Europe/Paris"),
    Place("city_madrid", "Madrid", "city", doubleArrayOf(-3.83, 40.31, -3.52, 40.56), "Europe/Madrid"),
    Place("city_barcelona", "Barcelona", "city", doubleArrayOf(2.05, 41.32, 2.23, 41.47), "Europe/Madrid"),
    Place("city_rome", "Rome", "city", doubleArrayOf(12.35, 41.79, 12.62, 41.99), "Europe/Rome"),
    Place("city_stockholm", "Stockholm", "city", doubleArrayOf(17.85, 59.23, 18.20, 59.43), "Europe/Stockholm"),
    Place("address_alexanderplatz", "Alexanderplatz, Berlin", "address", doubleArrayOf(13.408, 52.520, 13.416, 52.524), "Europe/Berlin"),
    Place("address_marienplatz", "Marienplatz, Munich", "address", doubleArrayOf(11.573, 48.136, 11.578, 48.139), "Europe/Berlin"),
    Place("address_concorde", "Place de la Concorde, Paris", "address", doubleArrayOf(2.319, 48.864, 2.324, 48.867), "Europe/Paris"),
    Place("address_sol", "Puerta del Sol, Madrid", "address", doubleArrayOf(-3.705, 40.416, -3.701, 40.418), "Europe/Madrid"),
)

/** The map styles the server offers: id, name and background colour of a minimal MapLibre style. */
val MAP_STYLES = listOf(
    Triple("brisaria_light", "Light", "#f2efe9"),
    Triple("brisaria_dark", "Dark", "#1d1f21"),
    Triple("brisaria_satellite", "Satellite", "#3b4a3f"),
)
