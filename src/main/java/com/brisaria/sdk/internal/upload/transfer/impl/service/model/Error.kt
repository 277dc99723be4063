/*
 * One error from a close-session response, with its "message" text and numeric "code". Both are
 * nullable, so a missing key reads as null.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class Error(
    @SerializedName("message") val message: String?,
    @SerializedName("code") val code: Int?
)
