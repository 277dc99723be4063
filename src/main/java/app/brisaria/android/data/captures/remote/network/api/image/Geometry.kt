/*
 * Holds the list of float coordinates that Gson reads from a response's geometry object.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class Geometry(
    @SerializedName("coordinates")
    val coordinates: List<Float>
)
