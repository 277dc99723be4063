/*
 * Gson target for an error object in a server reply. Each JSON key named in @SerializedName fills
 * the matching property.
 */
package app.brisaria.android.data.captures.remote.network.api

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the reply leaves that property null. Mode.OMIT is
 * set for both toString and equals/hashCode, as on the other data classes here.
 */
@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ServerError(
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("summary") val summary: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("severity") val severity: String?,
    @SerializedName("api_error_code") val api_error_code: Int?,
    @SerializedName("description_raw") val description_raw: String?
)
