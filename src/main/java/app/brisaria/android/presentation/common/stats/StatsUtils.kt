/*
 * Formats doubles with k or M suffixes. Values are floored rather than rounded and printed without
 * grouping separators. When the kept fractional digits are all zero, the fraction is dropped.
 */
package app.brisaria.android.presentation.common.stats

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sign

object StatsUtils {
    fun Double.toKiloMilString(
        locale: Locale = Locale.getDefault(),
        cutPrefixlessOnSeparator: Boolean = false,
    ): String =
        when {
            // With cutPrefixlessOnSeparator, the fraction is truncated, so 999.9 becomes "999".
            this < 1_000.0 -> if (cutPrefixlessOnSeparator) this.toInt().toString() else this.format(1, locale)
            // For example, 1,534 becomes 1.534, which is floored to "1.5 k".
            this < 1_000_000.0 -> "${(this / 1_000.0).format(1, locale)} k"
            else -> "${(this / 1_000_000.0).format(2, locale)} M"
        }

    fun Double.toMilString(
        locale: Locale = Locale.getDefault(),
        cutPrefixlessOnSeparator: Boolean = false,
    ): String =
        when {
            this < 1_000_000.0 -> if (cutPrefixlessOnSeparator) this.toInt().toString() else this.format(1, locale)
            else -> "${(this / 1_000_000.0).format(2, locale)} M"
        }

    private fun Double.format(
        significantDigitsNumber: Int,
        locale: Locale,
    ): String {
        val formatter = NumberFormat.getNumberInstance(locale)
        // For example, 2.05 with one digit counts as a trailing zero, so it prints as "2" instead
        // of "2.0".
        val fractionDigits = if (hasTrailingZero(this, significantDigitsNumber)) 0 else significantDigitsNumber

        with(formatter) {
            maximumFractionDigits = fractionDigits
            minimumFractionDigits = fractionDigits
            // FLOOR keeps 1.99 with one digit at "1.9", so a value never shows as larger than it
            // is.
            roundingMode = RoundingMode.FLOOR
            isGroupingUsed = false
        }

        return formatter.format(this)
    }

    /**
     * Checks whether the first [trailingZeros] fractional digits of [value] are all zero,
     * e.g. 1.05 with one digit -> true, 1.5 with one digit -> false.
     */
    private fun hasTrailingZero(
        value: Double,
        trailingZeros: Int,
    ): Boolean {
        val smallNumber = 10.0.pow(trailingZeros.toDouble())
        var decimal = value * smallNumber % smallNumber
        // Kotlin's % keeps the dividend's sign. A negative remainder is therefore shifted into
        // range: -1.25 gives -2.5, plus 10 is 7.5, which truncates to 7 and returns false.
        decimal += if (decimal != 0.0 && decimal.sign != smallNumber.sign) smallNumber else 0.0
        return decimal.toInt() == 0
    }
}
