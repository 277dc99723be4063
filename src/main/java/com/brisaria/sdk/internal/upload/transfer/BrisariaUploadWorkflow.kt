package com.brisaria.sdk.internal.upload.transfer

import com.brisaria.sdk.internal.upload.UploadStatus

/**
 * Progress arrives as Long values through the callback while the upload suspends.
 */
internal interface BrisariaUploadWorkflow {

    /**
     * Runs the upload and returns its resulting [UploadStatus].
     *
     * @param progressCallback receives the upload progress
     */
    suspend fun upload(progressCallback: (Long) -> Unit): UploadStatus
}
