/*
 * Wrapper holding the "cluster" object of a finish-upload result; it stays null when that key is
 * missing from the response JSON.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.OMIT,
    toString = Mode.OMIT,
)
data class ClusterData(
    @SerializedName("cluster") val cluster: Cluster?
)
