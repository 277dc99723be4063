/*
 * Pairs an uploaded amount with its total, both held as Long values.
 */
package com.brisaria.sdk.upload

data class UploadProgressData(
    val uploaded: Long,
    val total: Long
)
