/*
 * Arguments nested inside the deletion body. Gson writes userId as user_id and the list as a JSON
 * array under ids, keeping the caller's order and duplicates.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.OMIT)
data class ImagesDeletionRequestVariables(
    @SerializedName("user_id") val userId: String,
    @SerializedName("ids") val imageIds: List<String>
)
