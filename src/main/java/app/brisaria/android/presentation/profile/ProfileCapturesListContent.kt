/*
 * Adds the profile screen's rows to a lazy list when invoked as a function over LazyListScope:
 * first a header item built from the UI state, then the captures section. Every value shown comes
 * from the ProfileUiState passed in at construction. The navigation, snackbar and delete callbacks
 * from the constructor are wrapped in handler objects (CaptureClickHandler, PreviewMapAction,
 * DeleteCaptureHandler) that capturesListItem calls when the user taps, previews or deletes a
 * capture.
 */
package app.brisaria.android.presentation.profile

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb

import app.brisaria.android.common.design.theme.colors.MapBlau
import app.brisaria.android.common.design.theme.colors.MapLilac
import app.brisaria.android.common.design.theme.colors.brightRedMapFixed
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.explore.HighlightCaptureFilter

/**
 * Captures list content for the profile screen. Builds the rows in the lazy list: the header
 * and the captures list, highlighting the user's captures and the local captures on the map.
 */
@Suppress("ktlint:standard:function-naming")
internal class ProfileCapturesListContent(
    private val uiState: ProfileViewModel.ProfileUiState,
    private val onNavigateToCamera: () -> Unit,
    private val onNavigateToMap: (latitude: String, longitude: String, capture: Capture) -> Unit,
    private val onShowSnackBar: (message: String) -> Unit,
    private val context: Context,
    private val onNavigateToCapture: (String, Capture) -> Unit,
    private val deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
    private val captureDeletedMessage: String
) : (LazyListScope) -> Unit {
    /**
     * Implementing the function type lets an instance be passed wherever a list-building lambda is
     * expected; the header is added before the captures, so it stays at the top of the list.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            // UserProfileItem is itself callable: it is built, then invoked with this item's scope
            // as receiver, and shares the map callback used by the capture previews.
            UserProfileItem(uiState = uiState, onNavigateToMap = onNavigateToMap)(this)
        }

        // Inside this block, captures, mapStyle, userId, localImages and isCurrentUser are read
        // straight from uiState, while the handlers still receive uiState explicitly.
        with(uiState) {
            // Whether this is the current user's profile decides two things: the highlight colour
            // for that user's captures (MapBlau for the current user, MapLilac otherwise) and
            // whether deletion is offered at all. For example, on someone else's profile the
            // highlight is lilac and onDelete is false. The local images get a separate
            // LocationFilter drawn in brightRedMapFixed.
            lazyColumn.capturesListItem(
                capturedImages = captures,
                capturesToUpload = capturesToUpload,
                modifier =
                    Modifier.padding(
                        horizontal = brisariaSpacing.small
                    ),
                mapStyle = mapStyle,
                previewedImage = previewedCapture,
                highlightCaptureFilters =
                    listOf(
                        HighlightCaptureFilter.UserFilter(
                            userId = userId,
                            color =
                                if (isCurrentUser) lightColors.MapBlau.toArgb() else lightColors.MapLilac.toArgb()
                        ),
                        HighlightCaptureFilter.LocationFilter(
                            "local_captures",
                            localImages,
                            3.0f,
                            4.0f,
                            brightRedMapFixed.toArgb()
                        )
                    ),
                onNavigateToCamera = onNavigateToCamera,
                onNavigateToCapture =
                    CaptureClickHandler(
                        onShowSnackBar = onShowSnackBar,
                        context = context,
                        onNavigateToCapture = onNavigateToCapture,
                        uiState = uiState
                    ),
                onNavigateToMap =
                    PreviewMapAction(
                        uiState = uiState,
                        onNavigateToMap = onNavigateToMap
                    ),
                isLoading = isCaptureSectionLoading,
                onDelete = isCurrentUser,
                onDeleteCapture =
                    DeleteCaptureHandler(
                        deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
                        onShowSnackBar = onShowSnackBar,
                        captureDeletedMessage = captureDeletedMessage
                    )
            )
        }
    }
}
