/*
 * Maps the fetch__User field of data; Gson leaves it null when the response omits it.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class GetUserProfileData(
    @SerializedName("fetch__User")
    val user: UserProfile?
)
