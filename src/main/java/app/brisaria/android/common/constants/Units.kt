/*
 * Conversion factors; KM_TO_FOOT_MLT equals FEET_IN_METER × METERS_IN_KILOMETER, 3.28084 × 1000.
 */
package app.brisaria.android.common.constants

object Units {
    const val FEET_IN_METER = 3.28084
    const val METERS_IN_KILOMETER = 1000.0
    const val FEET_IN_MILE = 5280.0
    const val KM_TO_MILE_MLT = 0.621371
    const val KM_TO_FOOT_MLT = 3280.84
}
