/*
 * Declares a suspending image deletion by ID that reports Success, or an Error whose exception may
 * be null.
 */
package app.brisaria.android.domain.controller.account.deletion

interface RemoteDeletionController {
    sealed class DeletionResponse {
        data object Success : DeletionResponse()

        data class Error(
            val exception: Exception?,
        ) : DeletionResponse()
    }

    suspend fun deleteImages(imageIds: List<String>): DeletionResponse
}
