/*
 * Uploads a list of sequences in one suspend call, reporting state to a callback and exposing
 * bytes uploaded and percent progress.
 */
package com.brisaria.sdk.internal.upload.manager

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.sequence.MAPSequence

interface SequenceUploadManager {
    val sequences:List<MAPSequence>
    val progressValue: Int
    val bytesUploaded: Long

    suspend fun upload(
        progressCallback: (SequenceUploadState) -> Unit
    ): UploadStatus
}
