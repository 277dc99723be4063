/*
 * Holds totals parsed by Gson from "total_km" and "total_images".
 * Profile.copyFromLeaderboardResponse copies both into the profile, nulls included.
 */
package app.brisaria.android.domain.model.user

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.KEEP)
class LeaderboardStatResponse(
	@SerializedName("total_km")
	var distance: Double? = null,
	@SerializedName("total_images")
	var images: Int? = null,
) {
}
