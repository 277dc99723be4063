/*
 * Gson model for the reply to an account data download request, holding the single request record
 * found under one JSON key, which may be absent.
 */
package app.brisaria.android.data.account.information

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    toString = Mode.OMIT,
    equalsHashCode = Mode.OMIT
)
data class RequestAccountInfoResponseData(
    @SerializedName(
        value = "request_user_data_download"
    )
    val request: SingleRequest?
)
