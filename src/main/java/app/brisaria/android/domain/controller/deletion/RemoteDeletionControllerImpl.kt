/*
 * Deletes images on the server by passing the current profile key, the ids as strings and the
 * access token to the server facade, then maps the facade result to a DeletionResponse. Error
 * results carry no exception, SafeException results carry the wrapped throwable only when it is an
 * Exception, and Success maps to Success.
 */
package app.brisaria.android.domain.controller.deletion

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import kotlin.coroutines.cancellation.CancellationException

class RemoteDeletionControllerImpl : RemoteDeletionController {
    private val server = BrisariaServerFacade()
    private val TAG = "RemoteDeletionControllerImpl"

    override suspend fun deleteImages(imageIds: List<Long>): RemoteDeletionController.DeletionResponse {
        try {
            val accessToken = AuthenticationControllerImpl.accessToken
            val currentProfile = ProfileControllerImpl.profileFlow.value
            // With no current profile an empty key is sent.
            val deleteResult = server.deleteImages(currentProfile?.key ?: "", imageIds.map { it.toString() }, accessToken)
            BrisariaLogger.d(TAG, "Images for deletion IDs: $imageIds response: $deleteResult")
            return when (deleteResult) {
                is Error -> RemoteDeletionController.DeletionResponse.Error(null)
                is SafeException -> RemoteDeletionController.DeletionResponse.Error(deleteResult.e as? Exception)
                is Success -> RemoteDeletionController.DeletionResponse.Success
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being turned into an
            // Error response.
            throw e
        } catch (e: Exception) {
            // Other exceptions from token lookup, the profile read or the request become an Error
            // response instead of propagating.
            BrisariaLogger.i(TAG, "Exception while deleting image", e)
            return RemoteDeletionController.DeletionResponse.Error(e)
        }
    }
}
