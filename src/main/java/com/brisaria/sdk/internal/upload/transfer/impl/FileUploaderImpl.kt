/*
 * Uploads a caller-built request body for one fixed file and session by passing the file's
 * absolute path as the upload name, along with the offset, to the upload service.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import com.brisaria.sdk.internal.upload.transfer.FileUploader
import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.VRSHandle
import com.brisaria.sdk.logger.MAPSdkLogger

import java.io.File

import okhttp3.RequestBody

internal class FileUploaderImpl(
    override val file: File,
    private val accessToken: String,
    private val sessionKey: String,
    private val uploadService: UploadService
) : FileUploader {
    companion object {
        private const val TAG = "FileUploader"
    }

    override suspend fun upload(offset: Long, requestBody: RequestBody): VRSHandle {
        // file.length() reports 0 when the file does not exist, so the log line cannot throw for a
        // missing file.
        MAPSdkLogger.d(TAG, "Starting upload ${file.absolutePath}, size ${file.length()}, offset $offset")
        // A null service reply is replaced with a default VRSHandle, which keeps the non-null
        // FileUploader contract.
        return uploadService.uploadFileSynchronously(
            accessToken,
            sessionKey, requestBody,
            file.absolutePath,
            offset
        ) ?: VRSHandle()
    }
}
