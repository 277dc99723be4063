/*
 * Gson model for a feed count response, mapping the JSON field "count" to the nullable sequences
 * property, which stays null when absent.
 */
package app.brisaria.android.data.profile.remote

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString = Mode.KEEP, equalsHashCode = Mode.KEEP)
class FeedCountResponse(
  @SerializedName("count") var sequences: Int? = null
)
