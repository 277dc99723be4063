/*
 * Identifier of the cluster returned after an upload finishes, read from the "id" key; it is null
 * when the response leaves it out.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class Cluster(
    @SerializedName("id") val id: String?
)
