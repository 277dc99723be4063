/*
 * Deletes remote images by passing their string identifiers to a deletion controller and reducing
 * its response to a Boolean for the shared dialog base class. The Factory creates a new controller
 * for each view model it builds.
 */
package app.brisaria.android.presentation.dialog.deleteimage

import android.app.Application
import androidx.annotation.WorkerThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.account.deletion.RemoteDeletionController
import app.brisaria.android.domain.controller.account.deletion.RemoteDeletionControllerImpl

class DeleteRemoteImageDialogViewModel(
    application: Application,
    val deletionController: RemoteDeletionController
) : AbstractDeleteImageDialogViewModel<String>(application) {
    @WorkerThread
    override suspend fun deleteImages(images: List<String>): Boolean {
        // Only a Success response counts as done; every other response type maps to false.
        return when (deletionController.deleteImages(images)) {
            is RemoteDeletionController.DeletionResponse.Success -> true
            else -> false
        }
    }

    class Factory(
        private val activityContext: Application
    ) : ViewModelProvider.AndroidViewModelFactory(activityContext) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeleteRemoteImageDialogViewModel(
                activityContext,
                RemoteDeletionControllerImpl()
            ) as T
        }
    }
}
