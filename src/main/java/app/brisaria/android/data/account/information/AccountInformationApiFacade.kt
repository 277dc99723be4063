/*
 * Declares two account-information calls: one fetches existing requests and one asks for a new
 * one. Each takes a user id and a Token and returns a SafeResult of its own response type.
 */
package app.brisaria.android.data.account.information

import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.domain.model.authentication.Token

interface AccountInformationApiFacade {

    suspend fun loadAccountInfoRequests(
        userId: String,
        token: Token
    ): SafeResult<GetAccountInfoResponse>

    suspend fun requestAccountInfo(
        userId: String,
        token: Token
    ): SafeResult<RequestAccountInfoResponse>

}
