/*
 * Camera tracking choices for the explore map, including no tracking.
 */
package app.brisaria.android.presentation.explore

enum class TrackingMode {
    TRACK,
    TRACK_WITH_COURSE,
    TRACK_WITH_NORTH,
    TRACK_WITH_ORIENTATION,
    NONE
}
