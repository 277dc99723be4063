/*
 * Supplies the variables of a feed request: the user id sent under the key "id", the page size and
 * a cursor. The cursor defaults to null, so callers may leave it out.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
data class FeedRequestVariables(
    @SerializedName("id") val userId: String,
    @SerializedName("pageSize") val pageSize: Int,
    @SerializedName("cursor") val cursor: String? = null
)
