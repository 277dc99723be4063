/*
 * Updated values returned by the server; username is typed non-null, and description is nullable.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UsernameAndDescription(
    @SerializedName("username")
    val username: String,
    @SerializedName("description")
    val description: String?,
)
