/*
 * Contract for an upload session: openSession starts it, closeSession finishes it, and getStatus
 * reports OPEN or CLOSED in between.
 */
package com.brisaria.sdk.internal.upload.transfer

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession

interface SessionManager {
    suspend fun openSession() : FBUploadSession?
    suspend fun closeSession() : UploadStatus
    fun getStatus(): Status

    enum class Status {
        OPEN,
        CLOSED
    }
}
