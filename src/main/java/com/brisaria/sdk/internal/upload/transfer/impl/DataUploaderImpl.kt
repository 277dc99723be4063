/*
 * Sends an in-memory payload to the upload service under a session key and file name, wrapped as
 * an application/octet-stream request body. The String overload encodes the text to UTF-8 bytes
 * and delegates to the ByteArray overload.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.VRSHandle

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class DataUploaderImpl(
    private val accessToken: String,
    private val uploadService: UploadService,
) {
    suspend fun upload(data: String, sessionKey: String, fileName: String, offset: Long = 0L): VRSHandle {
        return upload(data.encodeToByteArray(), sessionKey, fileName, offset)
    }

    suspend fun upload(data: ByteArray, sessionKey: String, fileName: String, offset: Long = 0L): VRSHandle {
        // A null reply from the service becomes a default VRSHandle, so callers never receive
        // null.
        return uploadService.uploadFileSynchronously(
            accessToken,
            sessionKey,
            data.toRequestBody("application/octet-stream".toMediaType()),
            fileName,
            offset
        ) ?: VRSHandle()
    }

}
