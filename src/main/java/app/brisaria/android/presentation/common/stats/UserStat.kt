package app.brisaria.android.presentation.common.stats

/**
 * An interface for UI representation model of the values of
 * a user statistic.
 *
 * @property rawValue - Raw value of the user statistic
 */
interface UserStat<T : Number> {
    /**
     * DistanceUserStat reports meters or feet here, depending on the locale.
     */
    val rawValue: T

    fun prettify(): String
}
