package app.brisaria.android.domain.model.badges

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.KEEP,
    toString_uniqueJvmName = Mode.OMIT,
)
/**
 * Gson maps the snake_case keys. Any key missing from the JSON leaves its field null, so callers
 * must handle null for every field.
 */
data class BadgeItem(
    // A list of countries that the user is a leader in
    @SerializedName("country_leader")
    val countryLeader: List<String>? = null,
    // The user's streak length in months.
    @SerializedName("streak_length")
    val streakMonths: Int? = null,
    // Whether the user is a global leader.
    @SerializedName("global_leader")
    val globalLeader: Boolean? = null,
)
