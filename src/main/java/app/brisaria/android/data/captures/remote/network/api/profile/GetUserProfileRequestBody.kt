/*
 * Request body that Gson serializes as a doc_id string plus a variables object holding the user
 * id.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class GetUserProfileRequestBody(
    @SerializedName("doc_id")
    val docId: String,
    @SerializedName("variables")
    val variables: GetUserProfileVariables
)
