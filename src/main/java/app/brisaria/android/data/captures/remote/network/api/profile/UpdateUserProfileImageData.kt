/*
 * Maps the upsert_user_profile_photo field of data, which Gson leaves null when the key is absent.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileImageData(
    @SerializedName("upsert_user_profile_photo")
    val userProfileImage: UpdateUserProfileImage?
)
