/*
 * Only the four listed country codes count as imperial, and every other locale counts as metric.
 */
package app.brisaria.android.presentation.common.stats

import java.util.Locale

fun Locale.isImperialUnits() = country.uppercase(this) in arrayOf("US", "MM", "LR", "GB")

fun Locale.isMetricUnits() = !this.isImperialUnits()
