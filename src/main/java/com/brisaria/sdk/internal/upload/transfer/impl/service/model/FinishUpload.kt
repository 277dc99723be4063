/*
 * Top-level "data" payload of a close-session response, holding the "finish_upload" result, whose
 * cluster data may be null.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class FinishUpload(
    @SerializedName("finish_upload") val finishUpload: ClusterData?
)
