package com.brisaria.sdk.internal.upload.transfer

import com.brisaria.sdk.internal.upload.UploadStatus
import java.io.File
import java.io.IOException

/**
 * Uploads the file held by fileUploader within one session; failures come back as an UploadStatus
 * or an IOException.
 */
internal interface FileUploadManager {
    /**
     * Used to know the FileUploader state
     */
    val fileUploader: FileUploader

    /**
     * Upload will:
     * Open a session
     * Upload the given file
     * Close the session
     *
     * the progressCallback will be called while the file is being uploaded
     */
    @Throws(IOException::class)
    suspend fun upload(progressCallback: (File, Long, Int) -> Unit) : UploadStatus
}
