/*
 * Carries the user id as the GraphQL variables object, serialized under the key userId. The id is
 * a non-null String, so a constructed instance always has one.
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
@StabilityInferred(parameters = 1)
data class AccountInfoRequestVariables(@SerializedName("userId") val userId: String)
