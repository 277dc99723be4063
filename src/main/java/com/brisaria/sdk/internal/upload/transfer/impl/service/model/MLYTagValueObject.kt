package com.brisaria.sdk.internal.upload.transfer.impl.service.model

import com.google.gson.annotations.SerializedName

/**
 * Value object used to serialize tags.
 */
data class MLYTagValueObject (
        @SerializedName("key")
        val key: String,
        @SerializedName("value")
        val value: String,
        @SerializedName("type")
        val type:String)
