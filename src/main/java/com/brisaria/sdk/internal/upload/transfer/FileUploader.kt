/*
 * Declares an uploader bound to one file that sends a caller-built request body starting at a
 * given offset.
 */
package com.brisaria.sdk.internal.upload.transfer

import com.brisaria.sdk.internal.upload.transfer.impl.service.model.VRSHandle

import java.io.File

import okhttp3.RequestBody

internal interface FileUploader {
  val file: File

  suspend fun upload(offset: Long, requestBody: RequestBody): VRSHandle
}
