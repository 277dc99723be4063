package com.brisaria.sdk.internal.upload.transfer

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession

internal interface UploadSessionManager {
    enum class Status { OPEN, CLOSED }

    fun getStatus(): Status

    /**
     * Opens a server-side session for uploading.
     */
    suspend fun openSession(): FBUploadSession?

    fun openSessionWithoutResume(): FBUploadSession

    /**
     * Closes a server-side session for uploading.
     */
    suspend fun closeSession(): UploadStatus
}
