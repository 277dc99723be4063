/*
 * Declares one suspend call that asks to delete a list of images for a user, authorized by a
 * Token.
 */
package app.brisaria.android.data.captures.remote.network.api.delete

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.domain.model.authentication.Token

interface DeletionApiFacade {
  suspend fun deleteImages(
      userId: String,
      imageIds: List<String>,
      token: Token,
  ): SafeResult<ImagesDeletionResponse>
}
