/*
 * Variables sent when a session is closed. The finished upload's file data goes under "data", and
 * optional key-value extras go under "extras", which may be null.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class CloseSessionRequestVariables(
    @SerializedName("data") val data: FinishUploadData,
    @SerializedName("extras") val extras: MLYExtraPayload?
)
