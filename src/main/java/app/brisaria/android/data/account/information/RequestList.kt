/*
 * Gson wrapper that reads the JSON array under the nodes key into a list of SingleRequest records.
 */
package app.brisaria.android.data.account.information

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    toString = Mode.OMIT,
    equalsHashCode = Mode.OMIT
)
data class RequestList(
    @SerializedName(
        value = "nodes"
    )
    val list: List<SingleRequest>
)
