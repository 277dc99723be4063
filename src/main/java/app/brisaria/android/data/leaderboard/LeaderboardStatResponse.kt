/*
 * Leaderboard totals mapped from total_km and total_images; both fields are mutable and nullable,
 * defaulting to null.
 */
package app.brisaria.android.data.leaderboard

import com.google.gson.annotations.SerializedName

data class LeaderboardStatResponse(
    @SerializedName("total_km") var distance: Double? = null,
    @SerializedName("total_images") var images: Int? = null
)
