/*
 * Forms the JSON request body: a "doc_id" string and, under "variables", the user id, page size
 * and cursor taken from FeedRequestVariables.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
data class FeedRequestBody(
    @SerializedName("doc_id") val docId: String,
    @SerializedName("variables") val variables: FeedRequestVariables
)
