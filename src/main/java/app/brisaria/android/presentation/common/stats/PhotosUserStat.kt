/*
 * Wraps a photo count: below 1,000 it prints the plain integer, otherwise a k or M value.
 */
package app.brisaria.android.presentation.common.stats

class PhotosUserStat(
    amount: Int,
) : UserStat<Int> {
    override val rawValue: Int = amount

    override fun prettify(): String =
        with(StatsUtils) { rawValue.toDouble().toKiloMilString(cutPrefixlessOnSeparator = true) }
}
