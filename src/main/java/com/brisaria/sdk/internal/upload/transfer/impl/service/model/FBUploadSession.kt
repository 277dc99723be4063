/*
 * Upload session state; vrsFileHandle has no key mapping, so Gson reads and writes it under its
 * field name.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.google.gson.annotations.SerializedName

data class FBUploadSession(
    var vrsFileHandle: String? = null,
    @SerializedName("dc") val dc: String? = null,
    @SerializedName("offset") val offset: Long? = 0
)
