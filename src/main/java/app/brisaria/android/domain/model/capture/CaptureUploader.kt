package app.brisaria.android.domain.model.capture

import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User

import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.upload.UploadProgressData

import kotlinx.coroutines.flow.Flow

/**
 * In upload, dontUploadFailed has a default but later parameters don't, so callers who omit it
 * must pass the following arguments by name.
 */
interface CaptureUploader {

    /**
     * By default nothing uploads immediately and uploads go over Wi-Fi only.
     */
    data class UploadConditions(
        val immediateUpload: Boolean = false,
        val wifiOnly: Boolean = true,
    )

    /**
     * Emit the upload progress data from the image uploading library.
     */
    val uploadProgressDataFlow: Flow<UploadProgressData>

    /**
     * Stop all the running uploads.
     */
    fun stopAllUploads()

    /**
     * Called to upload captures.
     *
     * @param captureIds the captured ids to upload
     * @param user the current user's profile
     * @param organization the organization publish profile to upload to
     * @param conditions the upload limits
     * @param dontUploadFailed whether captures that have failed before should be skipped
     * @param captureController the uploading library entry
     * @param useSDCard should the uploading library use the SD card for storing
     */
    suspend fun upload(
        captureIds: List<String>,
        user: User,
        organization: Organization,
        conditions: UploadConditions,
        dontUploadFailed: Boolean = true,
        captureController: MLYCaptureController,
        useSDCard: Boolean,
    )
}
