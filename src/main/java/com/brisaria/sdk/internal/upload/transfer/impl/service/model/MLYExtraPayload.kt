/*
 * Optional extras for a close-session request, carried as a nullable list of tag-value objects
 * under the "key_values" key.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class MLYExtraPayload(
    @SerializedName("key_values") val keyValues: List<MLYTagValueObject>?
)
