/*
 * Retrofit interface whose two suspend methods both POST to /graphql. Each sends the given string
 * as the Authorization header and a typed request body. Retrofit builds the implementation and
 * returns the reply wrapped in a SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.data.captures.remote.network.api.feed.FeedRequestBody
import app.brisaria.android.data.captures.remote.network.api.feed.FeedResponse
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsRequestBody
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface FeedGraphApi {
  /**
   * Both methods share one path, so the body alone decides which operation the server runs.
   */
  @POST(value = "/graphql")
  suspend fun queryFeed(
      @Header("Authorization") authToken: String,
      @Body feedBody: FeedRequestBody
  ): SafeResult<FeedResponse>

  /**
   * authToken is sent exactly as given, so any prefix the header needs must already be in the
   * string.
   */
  @POST(value = "/graphql")
  suspend fun queryImageDetails(
      @Header("Authorization") authToken: String,
      @Body imageDetailsBody: ImageDetailsRequestBody
  ): SafeResult<ImageDetailsResponse>
}
