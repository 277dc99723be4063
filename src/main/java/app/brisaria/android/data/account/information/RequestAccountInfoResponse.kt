/*
 * Gson shape of the reply to a new account-info request, again a nullable data and a nullable
 * errors list. A reply may carry either one, both or neither.
 */
package app.brisaria.android.data.account.information

import androidx.compose.runtime.internal.StabilityInferred

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.Error

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT
)
@StabilityInferred(parameters = 0)
data class RequestAccountInfoResponse(
    @SerializedName("data") val responseData: RequestAccountInfoResponseData?,
    @SerializedName("errors") val errors: List<Error>?,
)
