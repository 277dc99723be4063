/*
 * Holds a distance given in kilometers and picks a display unit from the locale, either meters or
 * kilometers, or feet or miles. Raw values are truncated to whole numbers, and the formatted
 * kilometer and mile strings are built once at construction.
 */
package app.brisaria.android.presentation.common.stats

import java.util.Locale

class DistanceUserStat(
    kilometers: Double,
    private val locale: Locale,
) : UserStat<Long> {
    override val rawValue: Long
        get() = if (locale.isMetricUnits()) metersRaw else footRaw

    private val metersRaw: Long = (kilometers * 1000).toLong()
    private val footRaw: Long = (kilometers * 3280.84).toLong()

    private val kilometersFormatted: String =
        with(StatsUtils) { kilometers.toMilString(locale, false) }
    private val milesFormatted: String =
        with(StatsUtils) { (kilometers * 0.621371).toMilString(locale, false) }

    companion object {
        enum class MeasurementUnit { METER, KILOMETER, FOOT, MILE }
    }

    val measurementUnit: MeasurementUnit
        get() =
            if (locale.isMetricUnits()) {
                when {
                    // For example, 0.75 km gives metersRaw 750, shown as "750"; from 1 km on, the
                    // kilometer string is used.
                    metersRaw < 1_000 -> MeasurementUnit.METER
                    else -> MeasurementUnit.KILOMETER
                }
            } else {
                when {
                    // 5,280 feet make one mile; for example, 0.5 km gives footRaw 1640, so FOOT is
                    // chosen.
                    footRaw < 5_280 -> MeasurementUnit.FOOT
                    else -> MeasurementUnit.MILE
                }
            }

    override fun prettify(): String =
        when (measurementUnit) {
            MeasurementUnit.METER -> metersRaw.toString()
            MeasurementUnit.KILOMETER -> kilometersFormatted
            MeasurementUnit.FOOT -> footRaw.toString()
            MeasurementUnit.MILE -> milesFormatted
        }
}
