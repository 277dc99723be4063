/*
 * Gson shape of the account-info query reply, holding the usual GraphQL pair of data and errors.
 * Both are nullable and stay null when the server omits them, and errors reuses the SDK's Error
 * model.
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
data class GetAccountInfoResponse(
    @SerializedName("data") val finishUploadData: AccountInfoData?,
    @SerializedName("errors") val errors: List<Error>?,
)
