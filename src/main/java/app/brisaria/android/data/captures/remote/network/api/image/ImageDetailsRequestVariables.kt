/*
 * Carries the requested image id under the imageId key of variables.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class ImageDetailsRequestVariables(
    @SerializedName("imageId")
    val imageId: String
)
