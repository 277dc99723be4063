/*
 * Reads the update_user key of the response data; the field is null when the server omits it.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UsernameAndDescriptionData(
    @SerializedName("update_user")
    val usernameAndDescription: UsernameAndDescription?,
)
