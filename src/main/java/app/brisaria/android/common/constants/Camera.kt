/*
 * Holds one camera float, 10f, named as a distance in metres.
 */
package app.brisaria.android.common.constants

object Camera {
    const val FOCUS_DISTANCE_IN_M = 10f
}
