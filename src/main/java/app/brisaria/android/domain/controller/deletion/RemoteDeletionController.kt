package app.brisaria.android.domain.controller.deletion

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

interface RemoteDeletionController {
    /**
     * Deletes specified images remotely
     * @param imageIds - [List] of image IDs to be deleted
     * @return [DeletionResponse] representing operation status
     */
    suspend fun deleteImages(imageIds: List<Long>): DeletionResponse

    /**
     * Response returned while trying to remotely delete images
     */
    sealed class DeletionResponse {
        @DataClassGenerate(
            equalsHashCode = Mode.KEEP,
            toString_uniqueJvmName = Mode.OMIT
        )
        data object Success : DeletionResponse()

        @DataClassGenerate(
            equalsHashCode = Mode.KEEP,
            toString_uniqueJvmName = Mode.OMIT
        )
        /**
         * exception may be null when no exception describes the failure.
         */
        data class Error(
            val exception: Exception?
        ) : DeletionResponse()
    }
}
