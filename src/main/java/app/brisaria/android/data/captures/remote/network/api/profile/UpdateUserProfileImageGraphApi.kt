/*
 * Retrofit interface that POSTs an image-update body to /graphql, sends the given string unchanged
 * as the Authorization header and returns the response wrapped in SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface UpdateUserProfileImageGraphApi {

    @POST("/graphql")
    suspend fun queryUpdateProfileImage(
        @Header("Authorization") authToken: String,
        @Body body: UpdateUserProfileImageRequestBody
    ): SafeResult<UpdateUserProfileImageResponse>
}
