/*
 * Gson model of one account data download request: its creation time in seconds, its id, whether
 * it is completed and the data file URL. Every field is nullable, so callers must handle any key
 * missing from the response.
 */
package app.brisaria.android.data.account.information

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    toString = Mode.OMIT,
    equalsHashCode = Mode.OMIT
)
data class SingleRequest(
    @SerializedName(
        value = "created_at_seconds"
    )
    val createdAtSeconds: Long?,
    @SerializedName(
        value = "id"
    )
    val id: String?,
    @SerializedName(
        value = "is_completed"
    )
    val isCompleted: Boolean?,
    @SerializedName(
        value = "user_data_file_url"
    )
    val userDataFileUrl: String?
)
