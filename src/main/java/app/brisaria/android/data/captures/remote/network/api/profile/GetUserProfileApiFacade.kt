/*
 * Declares a suspending lookup of a user profile by id, authorized with a Token, with the response
 * wrapped in SafeResult.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.domain.model.authentication.Token

interface GetUserProfileApiFacade {

    suspend fun getUserProfileById(
        userId: String,
        token: Token
    ): SafeResult<GetUserProfileResponse>
}
