/*
 * Top-level deletion reply parsed by Gson. data is nullable, so callers must handle a missing or
 * null data key before reading details.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ImagesDeletionResponse(
    @SerializedName("data") val data: ImagesDeletionData?,
)
