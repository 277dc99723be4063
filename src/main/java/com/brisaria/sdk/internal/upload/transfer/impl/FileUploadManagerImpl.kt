/*
 * Uploads one file through a session. It opens a session with SessionManager, resumes the
 * FileUploader transfer from the session's byte offset, and turns byte counts into a percentage
 * for the caller's callback. It then stores the returned file handle on the session and asks
 * SessionManager to close it, which must come last because closing reads that handle.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.transfer.FileUploadManager
import com.brisaria.sdk.internal.upload.transfer.FileUploader
import com.brisaria.sdk.internal.upload.transfer.SessionManager
import com.brisaria.sdk.internal.upload.transfer.impl.util.RequestBodyWithProgress
import com.brisaria.sdk.logger.MAPSdkLogger
import okhttp3.MediaType.Companion.toMediaType
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

internal class FileUploadManagerImpl (
    override val fileUploader: FileUploader,
    private val sessionManager: SessionManager
) : FileUploadManager {

    companion object {
        private val TAG = FileUploadManagerImpl::class.java.simpleName
    }

    @Throws(IOException::class)
    override suspend fun upload(progressCallback: (File, Long, Int) -> Unit) : UploadStatus {
            MAPSdkLogger.d(TAG, "Starting upload: ${fileUploader.file.name}")
            // A failed open yields IoError and nothing is uploaded.
            val session = sessionManager.openSession() ?: return UploadStatusFailed.IoError
            // A missing offset means the transfer starts at the file's first byte.
            val lastByteOffset = session.offset ?: 0L
            MAPSdkLogger.v(TAG, "Session opened with offset ${lastByteOffset}, dc ${session.dc}")
            val fileSize = fileUploader.file.length().toDouble()
            val requestBody = RequestBodyWithProgress(
                fileUploader.file,
                "application/octet-stream".toMediaType(),
                lastByteOffset,
                object : RequestBodyWithProgress.ProgressCallback {
                    // Percent is bytes over the file length times 100, rounded: 512 of 2048 bytes
                    // gives 25.
                    override fun bytesTransferred(file: File, read: Long, bytes: Long) =
                        progressCallback(file, read, (bytes.toDouble() / fileSize * 100).roundToInt())
                }
            )

            val uploadResult = fileUploader.upload(lastByteOffset, requestBody)
            // With SessionManagerImpl this is the same object it keeps as its open session, so
            // closeSession builds its payload from this handle.
            session.vrsFileHandle = uploadResult.fileHandle
            MAPSdkLogger.d(TAG, "Upload finished for: ${fileUploader.file.name}, with handle null ${session.vrsFileHandle == null}")

            return sessionManager.closeSession()
        }
}
