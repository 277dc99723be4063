/*
 * Retrofit interface that POSTs the deletion body to /graphql with the given Authorization header,
 * returning the parsed reply in SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import app.brisaria.android.common.network.retrofit.SafeResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface DeletionGraphApi {
  @POST(value = "/graphql")
  suspend fun queryDeleteImages(
      @Header("Authorization") authToken: String,
      @Body body: ImagesDeletionRequestBody
  ): SafeResult<ImagesDeletionResponse>
}
