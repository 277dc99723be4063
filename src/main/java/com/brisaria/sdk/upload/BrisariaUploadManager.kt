/*
 * Defines the upload contract: callers hand a user, organization, capture IDs and parameters to a
 * suspending upload call, observe progress through a flow, can stop all uploads, and receive
 * outcomes through an UploadCallback.
 */
package com.brisaria.sdk.upload

import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import kotlinx.coroutines.flow.Flow

interface BrisariaUploadManager {
    interface UploadCallback {
        /**
         * The private constructor keeps the subclasses to the nested Done, Cancelled and Error, so
         * every finished State carries duration, bytes, images and sequences.
         */
        sealed class State private constructor(val durationInSeconds: Float,
                                               val bytes: Long,
                                               val images: Int,
                                               val sequences: Int) {

            class Done(durationInSeconds: Float, bytes: Long, images: Int, sequences: Int) :
                    State(durationInSeconds, bytes, images, sequences)

            class Cancelled(val userCancelled: Boolean, durationInSeconds: Float, bytes: Long, images: Int, sequences: Int) :
                    State(durationInSeconds, bytes, images, sequences)

            class Error(durationInSeconds: Float, bytes: Long, images: Int, sequences: Int, val failedStatus: UploadStatusFailed) : State(durationInSeconds, bytes, images, sequences)

            /**
             * Started does not extend State, so it cannot reach onUploadFinished, and it carries
             * only bytes and images.
             */
            class Started(val bytes: Long, val images: Int)
        }

        fun onUploadStarted(state: State.Started)
        fun onUploadFinished(state: State)
        fun onVrsError(imagesLost: Int)
    }
    val uploadProgressDataFlow: Flow<UploadProgressData>
    /**
     * Because dontUploadFailed has a default but comes before parameters without one, a call that
     * omits it must pass captureController and useSDCard as named arguments.
     */
    suspend fun uploadSequences(user: MAPUser,
                                org: MAPOrganization,
                                captureIdsToUpload: List<String>,
                                uploadParams: UploadParams,
                                dontUploadFailed: Boolean = true,
                                captureController: MLYCaptureController,
                                useSDCard: Boolean)

    fun stopAllUploads()

}
