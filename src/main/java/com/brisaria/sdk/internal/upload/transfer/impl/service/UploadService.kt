package com.brisaria.sdk.internal.upload.transfer.impl.service

import app.brisaria.android.common.network.retrofit.SafeResult
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionRequestBody
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionResponse
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.VRSHandle
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.util.MAPGraphQLClient
import okhttp3.RequestBody

/**
 * The [UploadService] allows triggering of the individual API operations from the Brisaria API
 * that involve opening and closing of upload sessions, as well as the upload of binary content
 */
internal class UploadService {

    companion object {
        private const val TAG = "UploadService"
    }

    /**
     * The method uploads a file synchronously to the Brisaria Upload API after an upload
     * session has been initialised.
     *
     * @param token The BrisaRia API token
     * @param sessionKey The unique session id which the upload service issued during [openSessionSynchronously]
     * @param requestBody The content of the uploaded file
     * @param fileName The name of the uploaded file
     * @param offset The file offset
     */
    suspend fun uploadFileSynchronously(
        token: String,
        sessionKey: String,
        requestBody: RequestBody,
        fileName: String,
        offset: Long
    ): VRSHandle? {
        // The body holds only the bytes from the offset onward, so adding the offset gives the
        // full file size. For example, offset 4000 plus a 6000-byte body sends X-Entity-Length
        // 10000.
        val fileLength = requestBody.contentLength() + offset
        MAPSdkLogger.v(TAG, "upload file request: session key $sessionKey, fileLength $fileLength")
        // The offset is sent as a decimal string because the Offset header is declared as a
        // String.
        return MAPUploadAPIClient.upload.uploadFileSynchronously(
            token.asOAuth(),
            sessionKey,
            requestBody,
            fileLength,
            fileName,
            offset.toString()
        )
    }

    /**
     * The method allows synchronous closing of the upload session to the Brisaria GraphQL API.
     *
     * @param token The BrisaRia API token
     * @param requestBody The close session request body
     */
    suspend fun closeSessionSynchronously(
        token: String,
        requestBody: CloseSessionRequestBody
    ): SafeResult<CloseSessionResponse> {
        // Closing goes to the GraphQL endpoint, not the upload endpoint. It returns a SafeResult,
        // unlike the nullable results of the upload calls.
        return MAPGraphQLClient.graphQlAPI.closeSessionSynchronously(token.asOAuth(), requestBody)
    }

    /**
     * The method opens a new upload session to the Brisaria Upload API.
     *
     * @param token The BrisaRia API token
     * @param sessionKey The key of the upload session
     */
    suspend fun openSessionSynchronously(
        token: String,
        sessionKey: String
    ): FBUploadSession? {
        return MAPUploadAPIClient.upload.openSessionSynchronously(token.asOAuth(), sessionKey)
    }

    // Utility function to prefix the token with "OAuth "
    private fun String.asOAuth(): String {
        // For example, the token "abc" becomes "OAuth abc". All three calls build their
        // Authorization header through this function.
        return "OAuth $this"
    }
}
