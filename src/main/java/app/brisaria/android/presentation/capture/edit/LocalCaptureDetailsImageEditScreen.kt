/*
 * Shows the images of one local capture as a horizontal pager, with a map below it, a toolbar
 * above and a bottom bar of delete, edit and share buttons. The view model's uiState drives
 * everything. The pager's targetPage picks which image the toolbar date and time, the bottom-bar
 * actions and the map position refer to. Tapping an image on the map scrolls the pager to it, so
 * the pager and the map stay in step both ways. Deletion runs through the dialog view model, which
 * reports back to the screen view model for loading and the result. When loading finishes with no
 * images left, the screen leaves through onBackClick.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.BrisariaSnackbarHost
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.presentation.dialog.deleteimage.DeleteImageDialog
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import app.brisaria.android.presentation.explore.ExploreMap
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.TrackingMode
import app.brisaria.android.presentation.formatDate
import app.brisaria.android.presentation.formatTime
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.sdk.sequence.MLYImage
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch

@Composable
fun LocalCaptureDetailsImageEditScreen(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit,
    onShareImageClick: (Capture.Companion.ImageResource) -> Unit,
    viewModel: LocalCaptureDetailsImageEditViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel,
) {
    // Reading .value here makes every new uiState recompose the whole screen, so each use below
    // sees the same snapshot.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle().value
    // Leave the screen once loading is done and no images remain
    LaunchedEffect(uiState.capture?.images, uiState.isLoading) {
        // A null capture counts as empty too, so loading that ends without a capture also leaves.
        // Keying on isLoading makes the check rerun when a delete finishes, not only when the
        // image list changes.
        if (!uiState.isLoading && (uiState.capture?.images.isNullOrEmpty())) {
            onBackClick()
        }
    }

    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // It is remembered with no keys, so one lambda lives for the whole composition. It captures
    // only remembered objects. Each call launches its own coroutine, and showSnackbar suspends
    // until its message is dismissed, so quick calls queue up rather than replace each other.
    val showSnackbarMessage = remember<(String) -> Unit> {
        { message ->
            coroutineScope.launch {
                snackbarHostState.showSnackbar(message)
            }
        }
    }
    // initialPage is read only when the state is first created, so a later change to
    // initialSelectedImageIndex does not move the pager.
    val pagerState = rememberPagerState(
        initialPage = uiState.initialSelectedImageIndex,
    ) {
        uiState.images.size
    }
    // The toolbar title and subtitle are the date and time of the image at targetPage, so they
    // change as soon as a swipe starts settling.
    Scaffold(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .navigationBarsPadding(),
        topBar = {
            BrisariaToolbar(
                modifier = Modifier.statusBarsPadding(),
                title = getTitle(uiState.capture, pagerState.targetPage),
                subtitle = getSubtitle(uiState.capture, pagerState.targetPage),
                backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                onBackClick = onBackClick,
            )
        },
        bottomBar = {
            if (uiState.images.isNotEmpty()) {
                // targetPage is the page a swipe is settling on, so the buttons act on the
                // incoming image before the animation ends. It may still point past a list that a
                // deletion shrank, so it is capped at the last image.
                val image = uiState.images[pagerState.targetPage.coerceAtMost(uiState.images.lastIndex)]
                Row(
                    modifier = Modifier
                        .height(68.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The delete button reads loading itself and gets both view models, because
                    // the dialog's callbacks must reach the screen view model.
                    DeleteButton(showSnackbarMessage, image, viewModel, deleteImageDialogViewModel)
                    // Both action buttons, like delete, are disabled while uiState.isLoading is
                    // true.
                    IconButton(
                        onClick = ImageRotateAction(viewModel, image),
                        enabled = !uiState.isLoading,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                        )
                    }
                    IconButton(
                        onClick = ImageShareAction(onShareImageClick, image),
                        enabled = !uiState.isLoading,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = "Share",
                        )
                    }
                }
            }
        },
        snackbarHost = {
            BrisariaSnackbarHost(snackbarHostState)
        },
    ) { innerPadding ->

        DeleteImageDialog(deleteImageDialogViewModel)

        Box(
            modifier = Modifier
                .padding(innerPadding)
                .then(modifier)
                .background(MaterialTheme.colorScheme.surface)
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // With no images, only the dialog and the spinner are composed, and the effect above
            // then navigates back once loading is done.
            if (uiState.images.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // PagerImageContent(uiState) returns a function that is called with the pager
                    // scope and page index to draw each page.
                    HorizontalPager(
                        state = pagerState,
                    ) { page ->
                        PagerImageContent(uiState)(this, page)
                    }
                    // Same cap as the bottom bar. For example, with 3 images on page 2, deleting
                    // one leaves lastIndex 1, so the map shows image 1 until the pager settles.
                    val image = uiState.images[pagerState.targetPage.coerceAtMost(uiState.images.lastIndex)]
                    // weight(1f) gives the map all the height the pager leaves in the Column. The
                    // highlight list is empty while the capture is null.
                    ExploreMap(
                        modifier = Modifier.weight(1f),
                        position = LatLng(image.latitude, image.longitude),
                        displayMarker = true,
                        trackingMode = TrackingMode.NONE,
                        mapStyle = uiState.mapStyle,
                        highlightFilters =
                            listOf(
                                HighlightCaptureFilter.LocalCaptureFilter(
                                    MAP_FILTER_ID_LOCAL_CAPTURES,
                                    listOfNotNull(uiState.capture),
                                ),
                            ).toImmutableList(),
                        imagePosition = LatLng(image.latitude, image.longitude),
                        imageRotation = image.heading,
                        selectedSequenceId = null,
                        onImageSelected = { imageId, _ ->
                            val index = uiState.images.indexOfFirst { it.id == imageId }
                            if (index >= 0) {
                                // animateScrollToPage suspends, so it runs in the composition's
                                // scope. An id not found among the images gives -1 and is ignored
                                // above.
                                coroutineScope.launch {
                                    pagerState.animateScrollToPage(index)
                                }
                            }
                        },
                        onTracking = {},
                    )
                }
            }

            // The spinner is drawn after the content in a centred Box, so it sits on top of the
            // pager and map rather than replacing them.
            if (uiState.isLoading) {
                BrisariaCircularProgressIndicator(
                    Modifier,
                    ProgressIndicatorDefaults.circularColor,
                    ProgressIndicatorDefaults.CircularStrokeWidth,
                )
            }
        }
    }
}

/**
 * The image is captured when the button is composed, so the dialog deletes the image that was on
 * targetPage when the button was tapped.
 */
@Composable
private fun DeleteButton(
    onShowSnackBar: (String) -> Unit,
    image: MLYImage,
    localCaptureDetailsImageEditViewModel: LocalCaptureDetailsImageEditViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel,
) {
    val context = LocalContext.current
    // It collects the same uiState flow as the screen, so the button turns itself off while a
    // rotate or delete is running.
    val isLoading = localCaptureDetailsImageEditViewModel
        .uiState
        .collectAsStateWithLifecycle()
        .value
        .isLoading
    // The dialog runs the delete. Loading shows while it starts; a success shows a snackbar and a
    // failure ends the loading.
    IconButton(
        onClick = {
            deleteImageDialogViewModel.show(
                images = listOf(image),
                onDeletionStart = DeleteButtonShowLoading(localCaptureDetailsImageEditViewModel),
                onDeletionDone = DeleteButtonDeleteResult(context, onShowSnackBar, localCaptureDetailsImageEditViewModel),
            )
        },
        enabled = !isLoading,
    ) {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
        )
    }
}

/**
 * Id of the single highlight filter the map gets for this capture's images.
 */
private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"

/**
 * takeIf turns an out-of-range index into an empty title instead of a throw. For example, with 2
 * images and index 2 the result is "". A null capture or a null timestamp also gives "". Unlike
 * the bottom bar, the index is not capped here.
 */
private fun getTitle(
    editableCapture: EditableCapture?,
    index: Int,
): String =
    editableCapture?.images?.takeIf { it.size > index }?.get(index)?.captureTimestampMillis
        ?.let {
            // The date is formatted in the capture's own time zone rather than the device's.
            formatDate(
                it,
                editableCapture.captureTimeZone,
            )
        } ?: ""

/**
 * Same guard and fallbacks as getTitle, but this gives the time of day shown as the subtitle.
 */
private fun getSubtitle(
    editableCapture: EditableCapture?,
    index: Int,
): String =
    editableCapture?.images?.takeIf { it.size > index }?.get(index)?.captureTimestampMillis
        ?.let {
            formatTime(
                it,
                editableCapture.captureTimeZone,
            )
        } ?: ""
