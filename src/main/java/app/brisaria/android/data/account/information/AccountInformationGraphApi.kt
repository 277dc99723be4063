/*
 * Retrofit endpoints for account information. Both POST the same body type to /graphql with the
 * token in the Authorization header, so only the body's content tells the server which operation
 * runs.
 */
package app.brisaria.android.data.account.information

import app.brisaria.android.common.network.retrofit.SafeResult

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AccountInformationGraphApi {

    @POST("/graphql")
    suspend fun queryUserAccountInfoRequests(
        @Header("Authorization") authToken: String,
        @Body body: RequestAccountInformationRequest
    ): SafeResult<GetAccountInfoResponse>

    @POST("/graphql")
    suspend fun requestUserAccountInfo(
        @Header("Authorization") authToken: String,
        @Body body: RequestAccountInformationRequest
    ): SafeResult<RequestAccountInfoResponse>
}
