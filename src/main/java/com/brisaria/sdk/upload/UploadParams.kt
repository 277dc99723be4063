/*
 * Carries upload settings that Gson maps to the annotated JSON keys, with the delay stored under
 * delaySeconds; every flag defaults to true and the delay to zero.
 */
package com.brisaria.sdk.upload

import com.google.gson.annotations.SerializedName

data class UploadParams(

    @SerializedName("immediateUpload")
    val immediateUpload: Boolean = true,

    @SerializedName("deleteAfterUpload")
    val deleteAfterUpload: Boolean = true,

    @SerializedName("onWifi")
    val onWifi: Boolean = true,

    @SerializedName("chargedEnough")
    val chargedEnough: Boolean = true,

    @SerializedName("delaySeconds")
    val delayInSeconds: Int = 0

)
