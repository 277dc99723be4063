/*
 * Selects the time span a leaderboard covers: week, month or all time.
 */
package app.brisaria.android.domain.model.leaderboard

enum class Period {
    WEEK, MONTH, ALL_TIME
}
