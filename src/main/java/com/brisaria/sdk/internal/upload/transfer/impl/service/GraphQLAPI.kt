package com.brisaria.sdk.internal.upload.transfer.impl.service

import app.brisaria.android.common.network.retrofit.SafeResult
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionRequestBody
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.CloseSessionResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The Brisaria GraphQL Retrofit API definition
 */
internal interface GraphQLAPI {

    /**
     * The method allows synchronous closing of the upload session to the Brisaria GraphQL API.
     *
     * @param auth The BrisaRia API token with the "OAuth " prefix
     * @param body The close session request body
     */
    @POST("/graphql")
    suspend fun closeSessionSynchronously(
        @Header("Authorization") auth: String,
        @Body body: CloseSessionRequestBody
    ): SafeResult<CloseSessionResponse>
}
