/*
 * Gson model of a profile response, where each JSON key maps to a renamed nullable property, so
 * any field missing from the JSON stays null.
 */
package app.brisaria.android.data.profile.remote

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

/**
 * created_at_seconds is held as a raw Long count of seconds, not a date type, so callers must
 * convert it themselves.
 */
@DataClassGenerate(toString = Mode.KEEP, equalsHashCode = Mode.KEEP)
data class ProfileResponse(
  @SerializedName("username") var name: String? = null,
  @SerializedName("id") var key: String? = null,
  @SerializedName("description") var about: String? = null,
  @SerializedName("profile_photo_url") var avatarURL: String? = null,
  @SerializedName("created_at_seconds") var createdAtSeconds: Long? = null,
  @SerializedName("email") var email: String? = null
)
