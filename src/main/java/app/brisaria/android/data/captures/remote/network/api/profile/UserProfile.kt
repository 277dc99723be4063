/*
 * Gson-mapped user profile where only username is typed non-null; Gson does not call Kotlin
 * constructors, so a missing username key still yields null.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("id")
    val id: String?,

    @SerializedName("username")
    val username: String,

    @SerializedName("description")
    val description: String?,

    @SerializedName("email")
    val email: String?,

    @SerializedName("profile_photo_url")
    val profilePhotoUrl: String? = null,

    @SerializedName("created_at_seconds")
    val createAtSeconds: Long? = null,
)
