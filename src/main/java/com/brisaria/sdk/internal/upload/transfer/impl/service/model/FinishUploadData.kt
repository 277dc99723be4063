/*
 * File handle and optional organization key sent when an upload finishes. orgKey is written under
 * the "organization_id" key, while fileHandle is required.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class FinishUploadData(
    @SerializedName("file_handle") val fileHandle: String,
    @SerializedName("organization_id") val orgKey: String?
)
