/*
 * Image-update response with nullable data and a nullable ServerError list; Gson leaves either
 * null when its key is missing.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.data.captures.remote.network.api.ServerError
import com.google.gson.annotations.SerializedName

data class UpdateUserProfileImageResponse(
    @SerializedName("data")
    val data: UpdateUserProfileImageData?,
    @SerializedName("errors")
    val errors: List<ServerError>?
)
