/*
 * Declares a suspending update of username and description, authorized with a Token and wrapped in
 * SafeResult; both text parameters accept null.
 */
package app.brisaria.android.data.captures.remote.network.api.profile

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.domain.model.authentication.Token

interface UpdateUsernameAndDescriptionApiFacade {

    suspend fun updateUsernameAndDescription(
        userName: String?,
        description: String?,
        token: Token
    ): SafeResult<UpdateUsernameAndDescriptionResponse>
}
