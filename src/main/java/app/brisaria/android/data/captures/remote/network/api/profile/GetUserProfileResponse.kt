/*
 * Profile response with nullable data and a nullable list of ServerError entries; Gson leaves
 * either null when its key is missing.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.data.captures.remote.network.api.ServerError
import com.google.gson.annotations.SerializedName

data class GetUserProfileResponse(
    @SerializedName("data")
    val data: GetUserProfileData?,
    @SerializedName("errors")
    val errors: List<ServerError>?
)
