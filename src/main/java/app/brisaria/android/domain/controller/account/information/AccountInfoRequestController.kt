/*
 * Declares two suspending calls: one loads the existing account information requests and the other
 * creates a new request. Each returns its own sealed result of Success or Error. AccountInfo
 * describes one request, with a creation time in seconds, a completion flag and an optional data
 * file URL.
 */
package app.brisaria.android.domain.controller.account.information

interface AccountInfoRequestController {
    sealed class LoadAccountInfoRequestsResult {
        /**
         * AccountInfo is nested here but is not a result subtype. It serves as the element type of
         * both Success classes.
         */
        data class AccountInfo(
            val createdAtSeconds: Long,
            val id: String,
            val isCompleted: Boolean,
            val userDataFileUrl: String?,
        )

        data class Success(
            val requests: List<AccountInfo>,
        ) : LoadAccountInfoRequestsResult()

        data class Error(
            val exception: Exception?,
        ) : LoadAccountInfoRequestsResult()

        /**
         * HandledError extends Exception rather than the sealed result, so it can appear only as
         * the exception inside Error.
         */
        class HandledError(
            message: String?,
        ) : Exception(message)
    }

    suspend fun loadAccountInfoRequests(): LoadAccountInfoRequestsResult

    sealed class RequestAccountInfoResult {
        data class Success(
            val request: LoadAccountInfoRequestsResult.AccountInfo,
        ) : RequestAccountInfoResult()

        data class Error(
            val exception: Exception?,
        ) : RequestAccountInfoResult()

        class HandledError(
            message: String?,
        ) : Exception(message)
    }

    suspend fun requestAccountInfo(): RequestAccountInfoResult
}
