/*
 * Keeps at most one upload session in a mutable field, and getStatus reports OPEN exactly while
 * that field is set. openSession asks the service for a session and stores it only on success,
 * while openSessionWithoutResume stores a fresh local FBUploadSession without any network call.
 * closeSession needs a stored session: it clears the field, sends a close request built from the
 * session's file handle, the org key and whether a manifest stream is present, then maps the reply
 * to an UploadStatus. One of the open calls must come before closeSession, or closeSession throws.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.transfer.UploadSessionManager
import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionRequestBody
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionRequestVariables
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FinishUploadData
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.MLYExtraPayload
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.MLYTagValueObject
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter
import com.brisaria.sdk.logger.MAPSdkLogger

import java.io.IOException

/**
 * This session manager opens and closes upload sessions using this SDK's [UploadService] definition.
 */
internal class UploadSessionManagerImpl(
    private val webService: UploadService,
    private val accessToken: String,
    private val orgKey: String,
    private val sequenceKey: String,
    private val dataStreams: List<VrsWriter.DataStreamType>?,
) : UploadSessionManager {
    companion object {
        private const val TAG = "SessionManagerImpl"
    }

    private var uploadSession: FBUploadSession? = null

    override fun getStatus(): UploadSessionManager.Status {
        return if (uploadSession == null) {
            UploadSessionManager.Status.CLOSED
        } else {
            UploadSessionManager.Status.OPEN
        }
    }

    /**
     * Opens a server-side session for uploading. Returns null if it wasn't able to.
     */
    override suspend fun openSession(): FBUploadSession? {
        // Only IOException is caught. On that path the field keeps whatever session it already
        // held, and any other exception reaches the caller.
        try {
            val openSession = webService.openSessionSynchronously(
                accessToken,
                sequenceKey
            )
            MAPSdkLogger.d(TAG, "Session opened")
            uploadSession = openSession
            return openSession
        } catch (e: IOException) {
            MAPSdkLogger.d(TAG, "Session open error: ${e.message}")
        }
        return null
    }

    /**
     * This replaces any stored session, so status turns OPEN without contacting the server.
     */
    override fun openSessionWithoutResume(): FBUploadSession {
        return FBUploadSession()
            .also { uploadSession = it }
    }

    /**
     * Closes a server-side session for uploading. Throws an [IllegalStateException] if no session is open.
     */
    override suspend fun closeSession(): UploadStatus {
        val session = this.uploadSession
            ?: throw IllegalStateException("Sessions can't be null")
        // The field is cleared before the network call. After any failure, getStatus therefore
        // reports CLOSED, and a second closeSession throws instead of retrying.
        this.uploadSession = null

        // The manifest flag is true only if dataStreams contains MANIFEST. A null list gives
        // false.
        return try {
            webService.closeSessionSynchronously(
                accessToken,
                generateCloseSessionRequestBody(
                    fileHandle = session.vrsFileHandle.orEmpty(),
                    orgKey = this.orgKey,
                    uploadingDataWithManifest = dataStreams?.any { it == VrsWriter.DataStreamType.MANIFEST } ?: false
                )
            )
        } catch (e: IOException) {
            MAPSdkLogger.d(TAG, "Session close error ${e.message}")
            // This return leaves the function directly, so the let mapping below handles only
            // replies that arrived.
            return UploadStatusFailed.IoError
        }.let {
            when (it) {
                is Success -> {
                    // A reply counts as success only if finishUpload is present and errors is null
                    // or empty. For example, a present finishUpload together with one error still
                    // gives Failed(0, ...).
                    if (it.data.finishUploadData?.finishUpload == null || (it.data.errors?.size ?: 0) != 0) {
                        MAPSdkLogger.d(TAG, "Session close error: cluster id is null")
                        UploadStatusFailed.Failed(0, "Server returned null cluster id")
                    } else {
                        MAPSdkLogger.d(TAG, "Session closed successfully")
                        UploadStatus.Success
                    }
                }
                is Error -> {
                    MAPSdkLogger.d(TAG, "Session close error: ${it.message}")
                    // A 401 adds only a warning log and a different default message. The code is
                    // passed through unchanged either way.
                    if (it.code == 401) {
                        MAPSdkLogger.w(TAG, "unauthorized")
                        UploadStatusFailed.Failed(it.code, it.message ?: "Not authorised")
                    } else {
                        UploadStatusFailed.Failed(it.code, it.message ?: "No message provided")
                    }
                }
                is SafeException -> {
                    MAPSdkLogger.d(TAG, "Session close exception: ${it.e.message}")
                    // A Throwable that is not an Exception is replaced by an
                    // IllegalStateException, because ClientException takes an Exception.
                    UploadStatusFailed.ClientException(
                        it.e as? Exception ?: IllegalStateException("Throwable was caught")
                    )
                }
            }
        }
    }

    private fun generateCloseSessionRequestBody(fileHandle: String, orgKey: String, uploadingDataWithManifest: Boolean): CloseSessionRequestBody {
        // The docId is fixed. A blank orgKey is sent as null.
        return CloseSessionRequestBody(
            docId = "24444927995108787",
            variables = CloseSessionRequestVariables(
                data = FinishUploadData(
                    fileHandle = fileHandle,
                    orgKey = orgKey.takeIf { it.isNotBlank() },
                ),
                extras = if (uploadingDataWithManifest) {
                    // Extras carry one STRING tag marking the file_type as MANIFEST. They are
                    // omitted entirely otherwise.
                    MLYExtraPayload(
                        keyValues = listOf(MLYTagValueObject("file_type", "MANIFEST", "STRING"))
                    )
                } else {
                    null
                }
            ),
        )
    }
}
