/*
 * Gson serializes this as the POST body, with docId written under doc_id. Since every call shares
 * /graphql, these fields are what tell requests apart.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ImagesDeletionRequestBody(
    @SerializedName("doc_id") val docId: String,
    @SerializedName("variables") val variables: ImagesDeletionRequestVariables
)
