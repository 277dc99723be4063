/*
 * Maps the fetch__MapImage field of the data object; Gson leaves it null when the key is absent.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class ImageData(
    @SerializedName("fetch__MapImage")
    val imageDetails: ImageDetails?
)
