/*
 * Tells map and location callbacks whether they run on the camera screen.
 */
package app.brisaria.android.playground.common

enum class AppScreen {
    CAMERA, OTHER
}
