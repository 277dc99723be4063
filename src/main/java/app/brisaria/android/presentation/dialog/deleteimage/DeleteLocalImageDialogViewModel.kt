/*
 * Deletes images from a locally stored capture: each image becomes a delete modifier, and the
 * whole list goes to the capture controller in one update whose Boolean result is returned as is.
 * The Factory binds the controller to the same capture id that the view model holds.
 */
package app.brisaria.android.presentation.dialog.deleteimage

import android.app.Application
import androidx.annotation.WorkerThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.capture.CaptureDetailsController
import app.brisaria.android.domain.controller.capture.CaptureDetailsControllerImpl
import app.brisaria.android.domain.model.capture.EditableCapture
import com.brisaria.sdk.sequence.MLYImage

class DeleteLocalImageDialogViewModel(
    application: Application,
    val captureId: String,
    private val captureController: CaptureDetailsController
) : AbstractDeleteImageDialogViewModel<MLYImage>(application) {

    @WorkerThread
    override suspend fun deleteImages(images: List<MLYImage>): Boolean {
        // Three images give three Delete modifiers, each carrying this captureId.
        val modifier = images.map {
            EditableCapture.Companion.Modifier.Delete(captureId, it)
        }
        return captureController.updateCapture(modifier)
    }

    class Factory(
        private val application: Application,
        private val captureId: String
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested modelClass is ignored; the cast assumes this view model was asked for.
            return DeleteLocalImageDialogViewModel(
                application,
                captureId,
                CaptureDetailsControllerImpl.Factory.create(captureId)
            ) as T
        }
    }
}
