package app.brisaria.android.presentation.dialog.deleteimage

import kotlinx.coroutines.flow.StateFlow

/**
 * Backs a dialog asking whether the user really wants to delete the image(s). The user can
 * delete the image(s) or cancel.
 **/
interface DeleteImageDialogViewModel {

    /**
     * The dialog reads this to decide whether to render and which plural text to use.
     */
    val uiState: StateFlow<DeleteImageDialogUiState>

    /** Deletes the image(s). */
    fun delete()

    /** Informs the view model that the user decided not to delete the image(s). */
    fun dontDelete()

    /**
     * The defaults are the initial state: hidden, with no images counted.
     */
    data class DeleteImageDialogUiState(
        val isShown: Boolean = false,
        val numberOfImages: Int = 0
    )
}
