/*
 * Holds one leaderboard entry: a count, name, key and optional profile.
 */
package app.brisaria.android.domain.model.leaderboard

data class Leader(
    val count: Int,
    val name: String,
    val key: String,
    val profile: String?
)
