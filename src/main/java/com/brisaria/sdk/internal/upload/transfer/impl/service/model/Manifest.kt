/*
 * Gson-serialized upload manifest. By default it has format version 1 and upload type "images",
 * and it carries a list of image handles.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.google.gson.annotations.SerializedName

data class Manifest(
        @SerializedName("version")
        val version: Int = 1,
        @SerializedName("upload_type")
        val uploadType: String = "images",
        @SerializedName("image_handles")
        val imageHandles: List<String>)
