/*
 * Wraps the geometry object nested under the fetch__MapImage entry of an image response.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class ImageDetails(
    @SerializedName("geometry")
    val geometry: Geometry
)
