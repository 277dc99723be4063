/*
 * Gson request body that serializes a document id and its variables into the JSON keys doc_id and
 * variables.
 */
package app.brisaria.android.data.account.information

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    toString = Mode.OMIT,
    equalsHashCode = Mode.OMIT
)
/**
 * This is a plain class rather than a data class.
 */
class RequestAccountInformationRequest(
    @SerializedName(
        value = "doc_id"
    )
    val docId: String,
    @SerializedName(
        value = "variables"
    )
    val variables: AccountInfoRequestVariables
)
