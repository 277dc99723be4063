/*
 * Holds the deletion result for one request. Gson matches the @SerializedName keys is_approved and
 * id, not the Kotlin property names, when it fills these fields.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ImagesDeletionDetails(
    @SerializedName("is_approved") val isApproved: Boolean,
    @SerializedName("id") val id: String
)
