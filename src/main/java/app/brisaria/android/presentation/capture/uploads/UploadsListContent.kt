package app.brisaria.android.presentation.capture.uploads

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaLoadingRectangle
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.profile.CaptureRow
import app.brisaria.android.presentation.profile.CapturesListItem
import app.brisaria.android.presentation.profile.DeletableCaptureRow

/**
 * The rows of the uploads list: one per capture waiting for upload, keyed by its id and state. A
 * capture stored on the device can be swiped away to delete it; the deletion is confirmed in the
 * delete dialog and then told in a snackbar.
 */
internal class UploadsListContent(
    private val uiState: LocalCapturesUploadViewModel.LocalCapturesUploadUiState,
    private val onNavigateToCapture: (Capture) -> Unit,
    private val deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
    private val onShowSnackBar: (String) -> Unit,
    private val captureDeletedMessage: String,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val modifier = Modifier.padding(horizontal = brisariaSpacing.small)
        lazyColumn.items(uiState.captures, key = CapturesListItemKey()) { item ->
            when (item) {
                CapturesListItem.Loading -> BrisariaLoadingRectangle(modifier.padding(vertical = brisariaSpacing.XS), height = 56.dp)
                is CapturesListItem.CaptureItem -> {
                    val capture = item.capture
                    if (capture is CaptureSequence) {
                        DeletableCaptureRow(capture, modifier, onNavigateToCapture,
                            DeleteCaptureAction(deleteCaptureDialogViewModel, onShowSnackBar, captureDeletedMessage))
                    } else {
                        CaptureRow(capture, modifier, onNavigateToCapture)
                    }
                }
            }
        }
    }
}
