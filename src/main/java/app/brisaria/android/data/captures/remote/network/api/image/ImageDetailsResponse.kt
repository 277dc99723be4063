/*
 * Top-level image response; data is nullable, so callers must check it before reading geometry.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class ImageDetailsResponse(
    @SerializedName("data")
    val imageData: ImageData?
)
