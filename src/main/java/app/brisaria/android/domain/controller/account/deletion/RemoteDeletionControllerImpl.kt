/*
 * Deletes images on the server by reading the access token and profile from static state on other
 * controllers, calling the server facade, and mapping its three response kinds into a
 * DeletionResponse. Exceptions other than coroutine cancellation are returned as an Error result
 * instead of being thrown.
 */
package app.brisaria.android.domain.controller.account.deletion

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.model.authentication.Token
import kotlinx.coroutines.CancellationException

class RemoteDeletionControllerImpl(
) : RemoteDeletionController {
    private val server = BrisariaServerFacade()
    private val TAG: String = "RemoteDeletionControllerImpl"

    override suspend fun deleteImages(imageIds: List<String>): RemoteDeletionController.DeletionResponse {
        try {
            val accessToken: Token = AuthenticationControllerImpl.accessToken
            val profile = ProfileControllerImpl.profileFlow.value
            // With no profile loaded, an empty key is sent and the request still goes out.
            val userKey = profile?.key ?: ""
            val response = server.deleteImages(userKey, imageIds, accessToken)
            BrisariaLogger.d(
                TAG,
                "Images for deletion IDs: $imageIds response: $response"
            )
            // A plain Error response carries no cause. A SafeException passes its throwable on
            // only when it is an Exception; any other throwable becomes a null cause.
            return when (response) {
                is Error ->
                    RemoteDeletionController.DeletionResponse.Error(
                        exception = null
                    )

                is SafeException ->
                    RemoteDeletionController.DeletionResponse.Error(
                        exception = response.e as? Exception,
                    )

                is Success -> RemoteDeletionController.DeletionResponse.Success
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving an
            // Error result.
            if (e is CancellationException) throw e
            // Any other exception on the way, including while reading the token or profile, ends
            // as an Error result.
            BrisariaLogger.i(TAG, "Exception while deleting image",  e)
            return RemoteDeletionController.DeletionResponse.Error(exception = e)
        }
    }
}
