/*
 * Retrofit interface that POSTs a profile request body to /graphql and sends the given string
 * unchanged as the Authorization header.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface GetUserProfileGraphApi {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, dropping any path in
     * the base URL.
     */
    @POST("/graphql")
    suspend fun queryUserProfile(
        @Header("Authorization") authToken: String,
        @Body body: GetUserProfileRequestBody
    ): SafeResult<GetUserProfileResponse>
}
