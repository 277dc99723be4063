/*
 * Request body for closing an upload session. Gson writes docId under "doc_id" and the
 * close-session variables under "variables".
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class CloseSessionRequestBody(
    @SerializedName("doc_id") val docId: String,
    @SerializedName("variables") val variables: CloseSessionRequestVariables
)
