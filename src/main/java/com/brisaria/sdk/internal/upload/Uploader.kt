/*
 * Contract for an upload job, where upload suspends until it returns a final UploadStatus and
 * reports CaptureUploadState events through the callback.
 */
package com.brisaria.sdk.internal.upload

import com.brisaria.sdk.sequence.MLYCapture

internal interface Uploader {
    val bytesUploaded: Long
    val progressValue: Int
    val captures: List<MLYCapture>
    val requestedNetworkAvailable: Boolean

    suspend fun upload(progressCallback: (CaptureUploadState) -> Unit): UploadStatus
}
