/*
 * Response to the close-session call, read by Gson. "data" holds the finish-upload result and
 * "errors" holds a list of errors; either one is null when its key is absent.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class CloseSessionResponse(
    @SerializedName("data") val finishUploadData: FinishUpload?,
    @SerializedName("errors") val errors: List<Error>?
)
