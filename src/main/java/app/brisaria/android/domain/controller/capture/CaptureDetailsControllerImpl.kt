/*
 * Implements the details controller for the capture with the given id on top of the SDK capture
 * and image controllers. loadCapture starts a coroutine that joins the capture and its images into
 * an editable capture and publishes each result to captureResource, which holds Initializing until
 * the first result. updateCapture sends delete and rotate edits to the image controller, and
 * upload hands the single id to the optional uploader. The Factory wires the SDK controllers and a
 * local uploader.
 */
package app.brisaria.android.domain.controller.capture

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.captures.local.LocalCapturesUploader
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import app.brisaria.android.domain.model.mappers.asEditableLocalCapture
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.controler.MLYImageController

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class CaptureDetailsControllerImpl(
    private val id: String,
    private val captureController: MLYCaptureController,
    private val imageController: MLYImageController,
    private val uploader: CaptureUploader? = null,
) : CaptureDetailsController {

    // Starts collecting capture and image updates in the caller's context and returns at once
    override suspend fun loadCapture(): Boolean {
        // The scope reuses the caller's context, so the launched job is a child of the caller's
        // coroutine, which will not complete while collection runs; the returned true only means
        // that collection was started.
        CoroutineScope(coroutineContext).launch {

            val captureFlow = captureController.getCaptureAsFlow(id)
            val imagesFlow = imageController.getImagesAsFlow(id)
            // combine waits until both flows have emitted, then emits on each change to either; a
            // null capture maps to null rather than being skipped.
            val flow = combine(captureFlow, imagesFlow) { local, images ->
                local?.asEditableLocalCapture(images)
            }
            flow.collectLatest {
                captureResource.asMutable().value =
                    EditableCaptureHandler.CaptureResource.Ready(it)
            }
        }
        return true
    }

    override suspend fun updateCapture(modifiers: List<EditableCapture.Companion.Modifier>): Boolean {
        // Every modifier is applied even after one fails, and the results are ANDed, so [Delete
        // true, Rotate false] gives false and an empty list gives true.
        var result = true
        modifiers.forEach {
            when (it) {
                is EditableCapture.Companion.Modifier.Delete ->
                    imageController.deleteImage(it.image)

                is EditableCapture.Companion.Modifier.Rotate ->
                    imageController.rotateImage(it.image)
            }.let { value ->
                result = (result && value)
            }
        }
        return result
    }

    companion object Factory {
        fun create(id: String): CaptureDetailsController = CaptureDetailsControllerImpl(
            id,
            MLYControllerProvider.provideMLYCaptureController().value,
            MLYControllerProvider.provideMLYImageController().value,
            LocalCapturesUploader(BrisariaSdk.uploadManager),
        )
    }

    override val captureResource: StateFlow<EditableCaptureHandler.CaptureResource> = MutableStateFlow(
        EditableCaptureHandler.CaptureResource.Initializing
    )

    override suspend fun upload(
        user: User,
        organization: Organization,
        conditions: CaptureUploader.UploadConditions,
        dontUploadFailed: Boolean,
        useSDCard: Boolean,
    ) {
        // With a null uploader, which is the constructor default, this call does nothing.
        uploader?.upload(
            listOf(id),
            user,
            organization,
            conditions,
            dontUploadFailed,
            captureController,
            useSDCard,
        )
    }
}
