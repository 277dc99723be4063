/*
 * Declares suspend calls for one page of a user's feed and for a single image's details, each
 * authorized by a Token and returning a SafeResult.
 */
package app.brisaria.android.data.captures.remote.network

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.data.captures.remote.network.api.feed.FeedResponse
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsResponse
import app.brisaria.android.domain.model.authentication.Token

interface FeedApiFacade {
  /**
   * cursor defaults to null, so callers may omit it; pageSize is passed through unchanged.
   */
  suspend fun loadUserFeed(
      userId: String,
      token: Token,
      pageSize: Int,
      cursor: String? = null
  ): SafeResult<FeedResponse>

  suspend fun loadImageDetails(imageId: String, token: Token): SafeResult<ImageDetailsResponse>
}
