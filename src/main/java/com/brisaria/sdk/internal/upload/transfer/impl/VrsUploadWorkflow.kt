/*
 * Runs one resumable upload by opening a session through the session manager, streaming the file
 * from the session's offset through a progress-reporting body, storing the returned handle on the
 * session and closing the session. The order is required: the session must exist before the
 * upload, and the handle must be set before closeSession is called. If no session opens, it fails
 * with IoError and reads no file data.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.transfer.FileUploader
import com.brisaria.sdk.internal.upload.transfer.BrisariaUploadWorkflow
import com.brisaria.sdk.internal.upload.transfer.UploadSessionManager
import com.brisaria.sdk.internal.upload.transfer.impl.util.RequestBodyWithProgress
import com.brisaria.sdk.logger.MAPSdkLogger
import okhttp3.MediaType.Companion.toMediaType

/**
 * This component is an implementation of the Brisaria upload workflow. It uses
 * a [FileUploader] to perform the byte-stream upload to Brisaria and
 * an [UploadSessionManager] to manage the upload session.
 */
internal class VrsUploadWorkflow(
    private val fileUploader: FileUploader,
    private val uploadSessionManager: UploadSessionManager
) : BrisariaUploadWorkflow {

    companion object {
        private const val TAG = "VrsUploadWorkflow"
    }

    override suspend fun upload(progressCallback: (Long) -> Unit): UploadStatus {
        MAPSdkLogger.d(TAG, "Starting upload: ${fileUploader.file.name}")
        var session = uploadSessionManager.openSession()
        // Returns at this point, so the file is never read or sent.
        if (session == null) return UploadStatusFailed.IoError

        // A null offset is treated as 0, which sends the whole file. The same value goes to both
        // the body and the uploader call, so the two must agree.
        val offset = session.offset ?: 0L
        MAPSdkLogger.v(TAG, "Session opened with offset $offset, dc ${session.dc}")

        // Each progress value from the body is passed unchanged to the caller's callback.
        val bodyWithProgressCallback = RequestBodyWithProgress(
            fileUploader.file,
            _contentType = "application/octet-stream".toMediaType(),
            offset = offset,
            fileUploadingProgressCallback = RequestBodyWithProgress.FileUploadingProgressCallback { progress ->
                // Propagating the callback to the caller
                progressCallback.invoke(progress)
            }
        )

        val vrsHandle = fileUploader.upload(offset, bodyWithProgressCallback)
        // closeSession takes no arguments, so the handle has to be on the session before that
        // call.
        session.vrsFileHandle = vrsHandle.fileHandle

        MAPSdkLogger.d(TAG, "Upload finished for: ${fileUploader.file.name}")
        // The status from closing the session is the result of the whole upload.
        return uploadSessionManager.closeSession()
    }
}
