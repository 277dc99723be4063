/*
 * Carries the image string under the baseImage key of variables.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileImageVariables(
    @SerializedName("baseImage")
    val baseImage: String
)
