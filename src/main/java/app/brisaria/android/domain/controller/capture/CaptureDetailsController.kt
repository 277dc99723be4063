/*
 * Declares the contract for a controller bound to one capture: its editable state as a StateFlow,
 * loading it, applying edit modifiers with a success flag, and uploading it.
 */
package app.brisaria.android.domain.controller.capture

import androidx.annotation.WorkerThread

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User

import kotlinx.coroutines.flow.StateFlow

interface CaptureDetailsController : ParentController {

    val captureResource: StateFlow<EditableCaptureHandler.CaptureResource>

    @WorkerThread
    suspend fun loadCapture(): Boolean

    @WorkerThread
    suspend fun updateCapture(modifiers: List<EditableCapture.Companion.Modifier>): Boolean

    /**
     * dontUploadFailed defaults to true but comes before useSDCard, which has no default, so a
     * caller that omits it must pass useSDCard by name.
     */
    @WorkerThread
    suspend fun upload(
        user: User,
        organization: Organization,
        conditions: CaptureUploader.UploadConditions,
        dontUploadFailed: Boolean = true,
        useSDCard: Boolean,
    )
}
