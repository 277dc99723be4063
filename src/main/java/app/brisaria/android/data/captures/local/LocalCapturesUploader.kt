/*
 * Turns a domain upload request into one call on the SDK upload manager. It converts the user and
 * organization to their SDK forms and builds upload parameters from the given conditions. Progress
 * comes straight from the manager's flow, and stopAllUploads passes its call straight through to
 * the manager.
 */
package app.brisaria.android.data.captures.local

import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.upload.BrisariaUploadManager
import com.brisaria.sdk.upload.UploadParams
import com.brisaria.sdk.upload.UploadProgressData
import kotlinx.coroutines.flow.Flow

class LocalCapturesUploader(private val uploader: BrisariaUploadManager) : CaptureUploader {

  override val uploadProgressDataFlow: Flow<UploadProgressData> = uploader.uploadProgressDataFlow

  override suspend fun upload(
    captureIds: List<String>,
    user: User,
    organization: Organization,
    conditions: CaptureUploader.UploadConditions,
    dontUploadFailed: Boolean,
    captureController: MLYCaptureController,
    useSDCard: Boolean
  ) {
    // The second UploadParams argument is always true. Only immediateUpload and wifiOnly depend on
    // the conditions passed in.
    uploader.uploadSequences(
      user.asMapUser,
      organization.asMapOrg,
      captureIds,
      UploadParams(
        conditions.immediateUpload,
        true,
        conditions.wifiOnly
      ),
      dontUploadFailed,
      captureController,
      useSDCard
    )
  }

  override fun stopAllUploads() = uploader.stopAllUploads()
}
