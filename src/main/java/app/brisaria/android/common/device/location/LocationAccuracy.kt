/*
 * Grades a location's accuracy radius into bands, using thresholds 16 and 30 or relaxed ones 45
 * and 60; a null location is LOCATING and anything not below the top threshold is BAD.
 */
package app.brisaria.android.common.device.location

import android.location.Location

@Suppress("MagicNumber")
enum class LocationAccuracy(val value: Float) {
  BEST(16f),
  GOOD(30f),
  BEST_RELAXED(45f),
  GOOD_RELAXED(60f),
  BAD(-2f),
  LOCATING(-1f);

  companion object {
    private val locationComparator =
        Comparator<LocationAccuracy> { a1, a2 -> a1.value.compareTo(a2.value) }

    private val relaxedAccuracyValues =
        arrayListOf(BEST_RELAXED, GOOD_RELAXED)
            .apply {
              sortWith(locationComparator)
            }

    private val normalAccuracyValues =
        arrayListOf(BEST, GOOD)
            .apply {
              sortWith(locationComparator)
            }

    private fun fromAccuracy(accuracy: Float, relaxed: Boolean): LocationAccuracy {
      val values = if (relaxed) relaxedAccuracyValues else normalAccuracyValues

      // Thresholds ascend, so the first one above the accuracy wins: 20 gives GOOD, and 30 gives
      // BAD because the test is strict.
      return values.firstOrNull { accuracy < it.value } ?: BAD
    }

    fun fromLocation(location: Location?, relaxed: Boolean): LocationAccuracy =
        location?.let { fromAccuracy(it.accuracy, relaxed) } ?: LOCATING
  }

  fun satisfying(): Boolean = this != BAD && this != LOCATING
}
