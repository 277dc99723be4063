/*
 * Keeps a pending image list and three callbacks between a call to show and the user's answer, and
 * exposes visibility and image count through a StateFlow that the dialog reads. show must be
 * called first, since it stores the images and callbacks and sets isShown. delete or dontDelete
 * then hides the dialog and fires the stored callbacks. Subclasses supply the actual removal
 * through deleteImages.
 */
package app.brisaria.android.presentation.dialog.deleteimage

import android.app.Application
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Abstract class for view models that handle image deletion dialogs.
 **/
abstract class AbstractDeleteImageDialogViewModel<T>(
    application: Application
) : AndroidViewModel(application), DeleteImageDialogViewModel {
    private var onDeletionCancel: (() -> Unit)? = null
    private var onDeletionDone: ((succes: Boolean, imagesToBeDeleted: Int) -> Unit)? = null
    private var onDeletionStart: (() -> Unit)? = null

    /**
     * Exposed as read-only; show and hide write to it through asMutable.
     */
    override val uiState: StateFlow<DeleteImageDialogViewModel.DeleteImageDialogUiState> =
        MutableStateFlow(DeleteImageDialogViewModel.DeleteImageDialogUiState())
    private var images: List<T> = emptyList()

    override fun delete() {
        hide()
        // hide runs before this launch, so the dialog closes at once while deletion continues on
        // the IO dispatcher; the start and done callbacks are therefore invoked off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            onDeletionStart?.invoke()
            val success = deleteImages(images)
            // The count comes from the images field once deletion finishes; with three images this
            // is onDeletionDone(success, 3).
            onDeletionDone?.invoke(success, images.size)
        }
    }

    override fun dontDelete() {
        onDeletionCancel?.invoke()
        hide()
    }

    fun show(
        images: List<T>,
        onDeletionStart: () -> Unit = {},
        onDeletionDone: (success: Boolean, imagesToBeDeleted: Int) -> Unit = { _, _ -> },
        onDeletionCancel: () -> Unit = {}
    ) {
        this.images = images
        this.onDeletionStart = onDeletionStart
        this.onDeletionDone = onDeletionDone
        this.onDeletionCancel = onDeletionCancel
        // copy keeps the other fields, and numberOfImages selects the plural strings in the
        // dialog.
        uiState.asMutable().value = uiState.value.copy(isShown = true, numberOfImages = images.size)
    }

    private fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false)
    }

    /**
     * Deletes the images and returns whether the deletion was successful.
     **/
    @WorkerThread
    internal abstract suspend fun deleteImages(images: List<T>): Boolean
}
