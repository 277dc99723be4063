/*
 * Declares a Retrofit endpoint that POSTs a GraphQL request body with an Authorization header and
 * returns the parsed response wrapped in SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface UpdateUsernameAndDescriptionGraphApi {
    @POST("/graphql")
    suspend fun queryUpdateUsernameAndDescription(
        @Header("Authorization") authToken: String,
        @Body body: UpdateUsernameAndDescriptionRequestBody
    ): SafeResult<UpdateUsernameAndDescriptionResponse>
}
