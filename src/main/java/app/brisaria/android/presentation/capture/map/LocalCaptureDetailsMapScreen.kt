/*
 * Shows one locally stored capture on a map beneath a toolbar, driven by the uiState of
 * LocalCaptureDetailsMapViewModel. The toolbar title comes from the state's date and the subtitle
 * from the first image's capture time. The map receives the capture as a highlight filter and
 * reports image taps back through selectImage. The send action branches on the login flag:
 * logged-in users start an upload and may see the automatic upload dialog, while guests get the
 * guest dialog. The screen closes itself through onBackClick once loading is over and the capture
 * has no images.
 */
package app.brisaria.android.presentation.capture.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialog
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialog
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.explore.ExploreMap
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.TrackingMode
import app.brisaria.android.presentation.formatDate
import app.brisaria.android.presentation.formatTime

import kotlinx.collections.immutable.toImmutableList

@Composable
fun LocalCaptureDetailsMapScreen(
    onBackClick: () -> Unit,
    localCaptureDetailsViewModel: LocalCaptureDetailsMapViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel
) {
    // Collection pauses while the lifecycle is below STARTED, and each emitted state recomposes
    // the screen, re-running every read below.
    val uiState by localCaptureDetailsViewModel.uiState.collectAsStateWithLifecycle()
    val editableCapture = uiState.editableCapture

    // Leave the screen once the loaded capture has no images left
    LaunchedEffect(editableCapture, uiState.isLoading) {
        // The effect restarts when editableCapture or isLoading changes, so finishing a load
        // also triggers it. A null capture or a null image list counts as empty, but only once
        // loading has finished.
        if (!uiState.isLoading && editableCapture?.images.isNullOrEmpty()) {
            // Uses the same callback as the toolbar's back arrow, so an emptied capture leaves the
            // screen the same way a manual back press would.
            onBackClick()
        }
    }

    // Both dialogs sit in the content slot next to the map, and the Scaffold padding is applied
    // only to the map so it stays clear of the toolbar. The highlight filter is built with
    // listOfNotNull, so a null capture gives an empty capture list rather than a null entry.
    Scaffold(
        modifier = Modifier.background(color = MaterialTheme.colorScheme.surface),
        topBar = {
            BrisariaToolbar(
                modifier = Modifier.statusBarsPadding(),
                title = uiState.date?.let { formatDate(it) }.orEmpty(),
                subtitle = getSubtitle(editableCapture),
                backgroundColor = MaterialTheme.colorScheme.surface,
                actions = {
                    IconButton(
                        onClick = {
                            if (uiState.isLoggedIn) {
                                // Upload is requested first, then the automatic upload dialog view
                                // model is called, both in the same click.
                                localCaptureDetailsViewModel.upload()
                                automaticUploadDialogViewModel.showIfNeeded()
                            } else {
                                // Guests never reach upload; this branch only shows the guest
                                // dialog.
                                guestDialogViewModel.show()
                            }
                        }
                    ) {
                        Icon(imageVector = Icons.Default.Send, contentDescription = null)
                    }
                },
                backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                onBackClick = onBackClick
            )
        },
        content = { paddingValues ->
            AutomaticUploadDialog(automaticUploadDialogViewModel)
            GuestDialog(guestDialogViewModel)
            ExploreMap(
                Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                uiState.position,
                false,
                null,
                0f,
                uiState.mapStyle,
                selectedSequenceId = null,
                onImageSelected = { id, _ -> localCaptureDetailsViewModel.selectImage(id) },
                trackingMode = TrackingMode.NONE,
                onTracking = {},
                highlightFilters = listOf(
                    HighlightCaptureFilter.LocalCaptureFilter(
                        filterId = "local_captures",
                        captures = listOfNotNull(uiState.editableCapture)
                    )
                ).toImmutableList()
            )
        }
    )
}

/**
 * Returns the first image's capture time formatted in the capture's own time zone. It returns an
 * empty string when the capture is null, its image list is null or empty, or the chain yields no
 * timestamp. For example, with images stamped at two different times, only the time of the image
 * listed first is shown.
 */
private fun getSubtitle(editableCapture: EditableCapture?): String {
    if (editableCapture == null) return ""
    val capturedAt = editableCapture.images?.takeIf { it.isNotEmpty() }?.first()?.captureTimestampMillis ?: return ""
    return formatTime(capturedAt, editableCapture.captureTimeZone)
}
