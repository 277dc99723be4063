/*
 * Carries the requested user id under the userId key of variables.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class GetUserProfileVariables(
    @SerializedName("userId")
    val userId: String
)
