/*
 * Update inputs sent under the username and description keys; either field may be null.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UpdateUsernameAndDescriptionVariables(
    @SerializedName("username")
    val username: String?,
    @SerializedName("description")
    val description: String?,
)
