/*
 * Holds account fields parsed by Gson, mapping keys such as "username" and "id" to name and key.
 * Every field is nullable, and Profile.createFromProfileResponse rejects a missing name or key.
 */
package app.brisaria.android.domain.model.user

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.KEEP)
data class ProfileResponse(
	@SerializedName("username")
	var name: String? = null,
	@SerializedName("id")
	var key: String? = null,
	@SerializedName("description")
	var about: String? = null,
	@SerializedName("profile_photo_url")
	var avatarURL: String? = null,
	@SerializedName("email")
	var email: String? = null
) {
}
