/*
 * Gson model that maps an optional file handle to the JSON key "h".
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.google.gson.annotations.SerializedName

data class VRSHandle(
        @SerializedName("h")
        val fileHandle: String? = null)
