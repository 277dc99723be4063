/*
 * Manages one upload session against UploadService for a fixed token, sequence key and
 * organization key. openSession asks the service for a session and keeps it. closeSession takes it
 * back, clears it, and posts a multipart form whose "doc" field is a GraphQL mutation built from
 * the session's file handle, the organization key and, when WIFI is among the data streams, an
 * extra key-value. The HTTP response is mapped to Success or to a Failed status carrying its code
 * and message, and a transport IOException to IoError.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.transfer.SessionManager
import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.SequenceSession
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter
import com.brisaria.sdk.logger.MAPSdkLogger
import okhttp3.MultipartBody
import java.io.IOException

class SessionManagerImpl(
    private val webService: UploadService,
    private val accessToken: String,
    private val orgKey: String,
    private val sequenceKey: String,
    private val dataStreams: List<VrsWriter.DataStreamType>?  
) : SessionManager {
    private val tag = SessionManagerImpl::class.java.name
    /**
     * Set by openSession, and non-null means OPEN. closeSession clears it.
     */
    var uploadSession: FBUploadSession? = null

    companion object {
        private val TAG = SessionManagerImpl::class.java.simpleName
        private const val fileHandlerParam = "file_handle:\"%s\""
        private const val organizationParam = "organization_id:\"%s\""
        private const val extraParams = "extras:{key_values:[%s]}"
        private const val extraStringParam = "{key:\"%s\",value:\"%s\",type:STRING}"
        private const val graphQl = "mutation closeSession{finish_upload(data:{%s},%s){cluster {id}}}"
    }

    override fun getStatus() : SessionManager.Status {
        if (uploadSession == null) return SessionManager.Status.CLOSED
        return SessionManager.Status.OPEN
    }

    override suspend fun openSession(): FBUploadSession? {
        return try {
            val session = webService.openSessionSynchronously(
                accessToken,
                sequenceKey
            )
            MAPSdkLogger.d(tag, "Session opened")
            uploadSession = session
            session
        } catch (ioe: IOException) {
            MAPSdkLogger.d(tag, "Session open error: ${ioe.message}")
            null
        }
    }

    override suspend fun closeSession(): UploadStatus {
        // Calling close without a prior successful open throws rather than returning a status.
        val session = uploadSession ?: throw IllegalStateException("Sessions can't be null")
        // Cleared before the network call, so getStatus reports CLOSED even when the close request
        // fails.
        uploadSession = null
        val sequenceSession =
            SequenceSession(sequenceKey, session, orgKey)
        val result = try {
            webService.closeSessionSynchronously(
                accessToken,
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("doc", getCloseSessionPayload(dataStreams, sequenceSession))
                    .build()
            )
        } catch (ioe: IOException) {
            MAPSdkLogger.d(tag, "Session close error ${ioe.message}")
            return UploadStatusFailed.IoError
        }

        // A 401 returns the same Failed shape as other non-success codes; only the log line
        // differs.
        return if (result.code() == 401) {
            MAPSdkLogger.d(TAG, "unauthorized")
            UploadStatusFailed.Failed(
                result.code(),
                result.message()
            )
        } else if (result.isSuccessful) {
            MAPSdkLogger.d(tag, "Session closed successfully")
            UploadStatus.Success
        } else {
            MAPSdkLogger.d(TAG, "Close else ${result.code()}:${result.message()}")
            UploadStatusFailed.Failed(
                result.code(),
                result.message()
            )
        }
    }

    // Builds the GraphQL mutation that finishes the upload; empty when there is no file handle
    private fun getCloseSessionPayload(
        dataStreams: List<VrsWriter.DataStreamType>?,
        sequenceSession: SequenceSession
    ): String {
        var returnvar: String = ""
        if (sequenceSession.session.vrsFileHandle != null) {
            // Newlines in the handle become the two characters %n; since the handle is a format
            // argument, String.format leaves them literal.
            var data = String.format(fileHandlerParam, sequenceSession.session.vrsFileHandle?.replace("\n","%n"))
            // A null or blank organization key leaves out the organization_id entry.
            if (!sequenceSession.organizationKey.isNullOrBlank()) data += ", ${String.format(organizationParam, sequenceSession.organizationKey)}"
            MAPSdkLogger.d(TAG, "data streams ${dataStreams?.joinToString()}")
            var extra = ""
            // The extras section is added only for WIFI; with null streams or no WIFI it stays
            // empty.
            if (dataStreams !== null && dataStreams.contains(VrsWriter.DataStreamType.WIFI)) {
                extra = String.format(extraParams, String.format(
                    extraStringParam,
                    "has_extra",
                    "wifi"
                ))

            }
            MAPSdkLogger.d(TAG, "extra params: ${extra}")

            // Example with handle h, organization o and WIFI: mutation
            // closeSession{finish_upload(data:{file_handle:"h",
            // organization_id:"o"},extras:{key_values:[{key:"has_extra",value:"wifi",type:STRING}]}){cluster
            // {id}}}.
            returnvar = String.format(graphQl, data, extra)
        } else {
            // The empty string is still sent as the doc field by closeSession.
            MAPSdkLogger.d(TAG, "File handle is null")
        }

        return returnvar
    }
}
