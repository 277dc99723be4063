/*
 * Holds the parsed GraphQL reply; data and errors are both nullable, so callers must handle either
 * being absent.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.data.captures.remote.network.api.ServerError
import com.google.gson.annotations.SerializedName

data class UpdateUsernameAndDescriptionResponse(
    @SerializedName("data")
    val data: UsernameAndDescriptionData?,
    @SerializedName("errors")
    val errors: List<ServerError>?,
)
