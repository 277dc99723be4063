/*
 * Holds the data object of an account-info query. Its fetch__User entry is nullable, so Gson
 * leaves it null when the key is missing or null.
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
data class AccountInfoData(
    @SerializedName("fetch__User") val finishUpload: AccountDataRequests?,
)
