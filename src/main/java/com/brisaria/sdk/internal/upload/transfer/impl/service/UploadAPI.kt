package com.brisaria.sdk.internal.upload.transfer.impl.service

import com.brisaria.sdk.internal.upload.transfer.impl.service.model.FBUploadSession
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.VRSHandle
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The Brisaria Upload Retrofit API definition
 */
internal interface UploadAPI {

    /**
     * The method uploads a file synchronously to the Brisaria Upload API after an upload
     * session has been initialised.
     *
     * @param auth The BrisaRia API token with the "OAuth " prefix
     * @param sessionKey The unique session id which the upload service issued during [openSessionSynchronously]
     * @param body The content of the upload file
     * @param fileLength The length of the uploaded file
     * @param fileName The name of the uploaded file
     * @param offset The file offset
     * @param entityType The entity type of the file, `application/octet-stream` by default
     * @param cache The HTTP caching directive for the file upload request
     */
    @POST("{sessionKey}")
    suspend fun uploadFileSynchronously(
        @Header("Authorization") auth: String,
        @Path("sessionKey") sessionKey: String,
        @Body body: RequestBody,
        @Header("X-Entity-Length") fileLength: Long,
        @Header("X-Entity-Name") fileName: String,
        @Header("Offset") offset: String,
        @Header("X-Entity-Type") entityType: String = "application/octet-stream",
        @Header("Cache-Control") cache: String = "no-store, max-age=0"
    ): VRSHandle?

    /**
     * The method opens a new upload session to the Brisaria Upload API.
     *
     * @param auth The BrisaRia API token with the "OAuth " prefix
     * @param sessionKey The key of the upload session
     * @param cache The HTTP caching directive for the session request
     */
    @GET("{sessionKey}")
    suspend fun openSessionSynchronously(
        @Header("Authorization") auth: String,
        @Path("sessionKey") sessionKey: String,
        @Header("Cache-Control") cache: String = "no-store, max-age=0"
    ): FBUploadSession?
}
