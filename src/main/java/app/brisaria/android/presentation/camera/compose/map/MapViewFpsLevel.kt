/*
 * Two map view levels, each holding an integer rate: 15 or 30.
 */
package app.brisaria.android.presentation.camera.compose.map

internal enum class MapViewFpsLevel(val rate: Int) {
    LOW(15),
    MEDIUM(30),
}
