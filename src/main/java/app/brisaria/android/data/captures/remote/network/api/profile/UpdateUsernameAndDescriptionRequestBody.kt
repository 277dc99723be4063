/*
 * Gson maps these two fields to the doc_id and variables keys of the GraphQL POST body.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import com.google.gson.annotations.SerializedName

data class UpdateUsernameAndDescriptionRequestBody(
    @SerializedName("doc_id")
    val docId:String,
    @SerializedName("variables")
    val variables: UpdateUsernameAndDescriptionVariables
)
