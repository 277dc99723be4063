/*
 * Wraps the request list found under the JSON key user_data_requests. Gson reads it as the
 * fetch__User part of an account-info reply.
 */
package app.brisaria.android.data.account.information

import androidx.compose.runtime.internal.StabilityInferred

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT
)
@StabilityInferred(parameters = 0)
data class AccountDataRequests(@SerializedName("user_data_requests") val requestList: RequestList)
