/*
 * Declares a suspending profile image update that takes the image as a baseImage string, is
 * authorized with a Token and is wrapped in SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.domain.model.authentication.Token

interface UpdateUserProfileImageApiFacade {

    suspend fun updateUserProfileImage(
        baseImage: String,
        token: Token
    ): SafeResult<UpdateUserProfileImageResponse>
}
