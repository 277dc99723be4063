/*
 * Request body that Gson serializes as a doc_id string plus a variables object holding the image
 * id.
 */
package app.brisaria.android.data.captures.remote.network.api.image

import com.google.gson.annotations.SerializedName

data class ImageDetailsRequestBody(
    @SerializedName("doc_id")
    val docId: String,
    @SerializedName("variables")
    val variables: ImageDetailsRequestVariables
)
