/*
 * Gson target for the reply's data object. It reads the result stored under the key
 * request_images_deletion into details.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ImagesDeletionData(
    @SerializedName("request_images_deletion") val details: ImagesDeletionDetails
)
