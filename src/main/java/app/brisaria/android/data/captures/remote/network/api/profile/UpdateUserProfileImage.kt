/*
 * Holds the id field returned inside the upsert_user_profile_photo result.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileImage(
    @SerializedName("id")
    val id: String
)
