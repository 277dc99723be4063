/*
 * Declares the contract for a controller over the capture list: its state as a StateFlow, an
 * optional stream of upload progress, and suspend operations to upload selected captures, load
 * more, reload and stop uploads.
 */
package app.brisaria.android.domain.controller.capture

import androidx.annotation.WorkerThread

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User

import com.brisaria.sdk.upload.UploadProgressData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface CaptureController : ParentController {

    val captures: StateFlow<CapturesResource>
    val uploadProgressDataFlow: Flow<UploadProgressData>?

    @WorkerThread
    suspend fun upload(
        capturesIds: List<String>,
        user: User,
        organization: Organization,
        conditions: CaptureUploader.UploadConditions,
    )

    @WorkerThread
    suspend fun loadMore()

    @WorkerThread
    suspend fun reload()

    fun onClean()

    fun stopAllUploads()

    /**
     * The list's state is either Initializing, with no data, or Ready with the loaded captures;
     * unwrap in CaptureControllerKt reads it as a plain list.
     */
    sealed class CapturesResource {

        class Ready(val result: List<Capture>) : CapturesResource()

        object Initializing : CapturesResource()

    }
}
