/*
 * Shows one locally stored capture: a toolbar with its date and start time, a map preview, and a
 * grid of image thumbnails, plus a multi-select mode with a bottom bar for deleting or saving the
 * chosen images. State flows one way, from LocalCaptureDetailsViewModel's uiState into the
 * composables, and taps call back into that view model. The three dialog view models are either
 * handed on to it or drive their own dialogs in the content. Snackbars follow uiState flags for
 * the upload prompt and for finished saves. The screen leaves by itself once loading ends and the
 * capture has no images, and saving on older Android releases first goes through a storage
 * permission flow.
 */
package app.brisaria.android.presentation.capture

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaSnackbarHost
import app.brisaria.android.common.design.components.permissions.BrisariaRequirePermission
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import app.brisaria.android.common.design.theme.colors.secondaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.common.compose.ImageSize
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialog
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deleteimage.DeleteImageDialog
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialog
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.mapstylebottomsheet.NonInteractiveMapPreview
import app.brisaria.android.presentation.formatDate
import app.brisaria.android.presentation.formatTime
import app.brisaria.android.presentation.toMapboxLatLng

import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MLYImage
import com.bumptech.glide.signature.ObjectKey

import kotlinx.collections.immutable.toImmutableList

/**
 * Minimum cell width for GridCells.Adaptive, which fits as many columns as it can and stretches
 * them to share the width. For example, about 340dp of usable width gives three columns.
 */
private val defaultGridItemSize = 105.dp

/**
 * ID of the one LocationFilter that PreviewMap builds from the image coordinates.
 */
private const val MAP_FILTER_ID_LOCATION_FILTER = "location_filter"

/**
 * Entry composable for the screen. It wires uiState into the top bar, the grid and the action bar,
 * and routes every action to the view models passed in. The caller owns those view models and the
 * navigation callbacks, and this function holds no state of its own apart from the snackbar host.
 */
@Composable
@Suppress("LongMethod")
fun LocalCaptureDetailsScreen(
    onBackClick: () -> Unit,
    onNavigateToCaptureImageDetails: (imagePath: String, imageIndex: Int) -> Unit,
    onNavigateToMap: () -> Unit,
    onShowSnackBar: (String) -> Unit,
    localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel,
) {
    // Reading .value makes uiState a snapshot for this composition. Callbacks that must see the
    // latest selection read the view model's flow directly instead.
    val uiState = localCaptureDetailsViewModel.uiState.collectAsStateWithLifecycle().value
    // Remembered so that the LaunchedEffects and the Scaffold's snackbar host share one instance
    // across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Runs again when loading ends. The isLoading check keeps the screen open before the first
    // load has filled the capture.
    LaunchedEffect(uiState.editableCapture, uiState.isLoading) {
        // Leave the screen once the capture has no images left
        if (!uiState.isLoading && uiState.editableCapture?.images.isNullOrEmpty()) {
            // Also runs when editableCapture is still null after loading, because isNullOrEmpty
            // treats null as empty, so a capture that failed to load closes the screen too.
            onBackClick()
        }
    }

    // Handle the upload immediately prompt
    val uploadImmediatelyPromptMessage = stringResource(R.string.upload_immediately_notification_message)
    // Both strings are resolved here in composition, because stringResource cannot be called
    // inside the LaunchedEffect coroutine.
    val uploadImmediatelyPromptButton = stringResource(R.string.upload_immediately_notification_button)
    // Keyed on the flag: if it turns false while the snackbar is showing, the coroutine is
    // cancelled and the snackbar is dismissed with it.
    LaunchedEffect(uiState.showUploadImmediatelyPrompt) {
        if (uiState.showUploadImmediatelyPrompt) {
            // showSnackbar suspends until the user taps the action or the snackbar goes away, then
            // returns which of the two happened.
            val result =
                snackbarHostState.showSnackbar(
                    message = uploadImmediatelyPromptMessage,
                    actionLabel = uploadImmediatelyPromptButton,
                )
            // Each outcome is reported back: the action starts the upload, and a dismissal asks
            // the view model to hide the prompt.
            when (result) {
                SnackbarResult.ActionPerformed -> localCaptureDetailsViewModel.uploadImmediately()
                SnackbarResult.Dismissed -> localCaptureDetailsViewModel.hideUploadImmediatelyPrompt()
            }
        }
    }

    // Handle the saved images prompt
    val saveFinishedMessage: String =
        if (uiState.savedImagesUiState is LocalCaptureDetailsViewModel.SavedImagesUiState.Finished) {
            // The count both picks the plural form and fills the placeholder, so 1 gives the
            // singular text and 5 gives the plural text showing 5.
            val noSelectedImages =
                (uiState.savedImagesUiState as LocalCaptureDetailsViewModel.SavedImagesUiState.Finished).numberOfImages
            pluralStringResource(
                R.plurals.images_saved_to_device,
                noSelectedImages,
                noSelectedImages,
            )
        } else {
            ""
        }
    // Restarts when savedImagesUiState changes and shows a snackbar only for Finished, using the
    // message computed above in the same composition.
    LaunchedEffect(uiState.savedImagesUiState) {
        if (uiState.savedImagesUiState is LocalCaptureDetailsViewModel.SavedImagesUiState.Finished) {
            snackbarHostState.showSnackbar(message = saveFinishedMessage)
        }
    }

    // The top bar switches as a whole between a select-all button in multi-select mode and the
    // normal toolbar.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
        topBar = {
            if (uiState.isMultiSelectEnabled) {
                // Acts as a select-all / deselect-all toggle while multi-select is on.
                FloatingActionButton(
                    modifier =
                        Modifier
                            .padding(
                                horizontal = brisariaSpacing.small,
                                vertical = brisariaSpacing.preSmall,
                            ).statusBarsPadding()
                            .height(40.dp)
                            .widthIn(min = 80.dp),
                    shape = brisariaShapes.extraLarge,
                    onClick = {
                        if (localCaptureDetailsViewModel.uiState.value.isAllImagesSelected) {
                            // The branch reads the view model's current value rather than the
                            // captured uiState, so a tap acts on the latest selection even if this
                            // lambda belongs to an older composition.
                            localCaptureDetailsViewModel.deselectAllImages()
                        } else {
                            localCaptureDetailsViewModel.selectAllImages()
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                    content = {
                        Row(
                            modifier = Modifier.padding(horizontal = brisariaSpacing.preSmall),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
                        ) {
                            // The label shows the action a tap will take: "deselect all" with a
                            // checkmark when every image is selected, "select all" otherwise.
                            if (uiState.isAllImagesSelected) {
                                Image(
                                    painter = painterResource(R.drawable.ic_checkmark),
                                    contentDescription = stringResource(R.string.deselect_all_label),
                                    modifier = Modifier.size(16.dp),
                                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                                )
                                Text(
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    text = stringResource(R.string.deselect_all_label),
                                )
                            } else {
                                Text(
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    text = stringResource(R.string.select_all_label),
                                )
                            }
                        }
                    },
                )
            } else {
                // The title is the formatted capture date, or empty while the date is null. The
                // subtitle is the start time from getSubtitle.
                BrisariaToolbar(
                    modifier = Modifier.statusBarsPadding(),
                    title = uiState.date?.let { formatDate(it) } ?: "",
                    subtitle = getSubtitle(uiState.editableCapture),
                    backgroundColor = MaterialTheme.colorScheme.surface,
                    backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                    onBackClick = onBackClick,
                    actions = {
                        if (uiState.showUploadBacklog) {
                            // Shown only when showUploadBacklog is set. The two dialog view models
                            // go to onUploadAllClick, and the dialogs they drive are rendered in
                            // the Scaffold content below.
                            IconButton(
                                onClick = {
                                    localCaptureDetailsViewModel.onUploadAllClick(
                                        automaticUploadDialogViewModel,
                                        guestDialogViewModel,
                                    )
                                },
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_cloud_upload),
                                    contentDescription = "Upload all images",
                                    modifier = Modifier.size(brisariaSpacing.medium),
                                )
                            }
                        }
                        IconButton(
                            onClick = { localCaptureDetailsViewModel.toggleMultiSelect(!uiState.isMultiSelectEnabled) },
                        ) {
                            // The icon mirrors the toggle: a cancel icon while multi-select is on,
                            // an edit icon while it is off. Tapping it passes the negated flag to
                            // toggleMultiSelect.
                            if (uiState.isMultiSelectEnabled) {
                                Image(
                                    painter = painterResource(R.drawable.ic_cancel),
                                    contentDescription = "Disable edit",
                                    colorFilter =
                                        ColorFilter.tint(
                                            color = MaterialTheme.colorScheme.onSurface,
                                        ),
                                )
                            } else {
                                Image(
                                    painter = painterResource(R.drawable.ic_edit_outline),
                                    contentDescription = "Edit",
                                    colorFilter =
                                        ColorFilter.tint(
                                            color = MaterialTheme.colorScheme.onSurface,
                                        ),
                                )
                            }
                        }
                    },
                )
            }
        },
        snackbarHost = { BrisariaSnackbarHost(snackbarHostState) },
    ) { paddingValues ->

        AutomaticUploadDialog(viewModel = automaticUploadDialogViewModel)
        // The dialogs are placed in the content on every composition and decide from their own
        // view models whether to show.
        GuestDialog(viewModel = guestDialogViewModel)
        DeleteImageDialog(
            viewModel = deleteImageDialogViewModel,
        )

        // A Column lets the grid take the remaining height through weight(1f), so the action bar
        // keeps its fixed 56dp at the bottom.
        Column(
            modifier =
                Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Adaptive columns with XXS spacing between cells. In multi-select mode the map header
            // is left out, so only thumbnails appear.
            LazyVerticalGrid(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(brisariaSpacing.small),
                columns = GridCells.Adaptive(defaultGridItemSize),
                verticalArrangement = Arrangement.spacedBy(brisariaSpacing.XXS),
                horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XXS),
                content = {
                    if (uiState.isMultiSelectEnabled) {
                        // Keyed by image path so items keep their identity when the list changes.
                        // Lazy grid keys must be unique, so two images with the same path cannot
                        // appear here.
                        items(uiState.images, key = { it.path }) { uiImage ->
                            SelectableImageItem(
                                modifier =
                                    Modifier.clickable {
                                        // Adds or removes this image from selectedImages. Whether
                                        // it shows as selected is decided with contains, which
                                        // uses MLYImage equality.
                                        localCaptureDetailsViewModel.toggleSelection(uiImage)
                                    },
                                image = uiImage,
                                selected = uiState.selectedImages.contains(uiImage),
                                isMultiSelectEnabled = uiState.isMultiSelectEnabled,
                            )
                        }
                    } else {
                        // maxLineSpan makes the map take a full row above the thumbnails. Without
                        // a location the item stays but renders nothing.
                        item(
                            span = { GridItemSpan(maxLineSpan) },
                        ) {
                            uiState.editableCapture?.location?.let { location ->
                                PreviewMap(
                                    location = location.toMapboxLatLng(),
                                    mapStyle = uiState.mapStyle,
                                    images = uiState.images,
                                    onNavigateToMap = onNavigateToMap,
                                )
                            }
                        }
                        // The index is the image's position in uiState.images, and it is passed on
                        // together with the capture id.
                        itemsIndexed(uiState.images, key = { _, image -> image.path }) { index, uiImage ->
                            SelectableImageItem(
                                modifier =
                                    Modifier.clickable {
                                        // Relies on editableCapture being set whenever images are
                                        // listed, since the id is read with a non-null assertion.
                                        onNavigateToCaptureImageDetails(
                                            uiState.editableCapture!!.id,
                                            index,
                                        )
                                    },
                                image = uiImage,
                                selected = false,
                                isMultiSelectEnabled = false,
                            )
                        }
                    }
                },
            )

            // The action bar appears only while multi-select is on and at least one image is
            // selected.
            if (uiState.isMultiSelectEnabled && uiState.selectedImages.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier
                            .background(MaterialTheme.colorScheme.surfaceContainer)
                            .height(56.dp)
                            .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // DeleteButton gets the view models themselves, because it reads the selection
                    // and refreshes content after deletion.
                    DeleteButton(onShowSnackBar, localCaptureDetailsViewModel, deleteImageDialogViewModel)
                    // Takes a function reference, so DownloadButton only decides when to save and
                    // never sees the selection.
                    DownloadButton(saveSelectedImages = localCaptureDetailsViewModel::saveSelectedImages)
                }
            }
        }
    }
}

/**
 * Opens the delete dialog with a list copy of the current selection and turns multi-select off at
 * once, before deletion finishes. When deletion reports back, a failure shows a snackbar, and in
 * both cases the content is refreshed so the grid drops deleted images.
 */
@Composable
private fun DeleteButton(
    onShowSnackBar: (String) -> Unit,
    localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    deleteImageDialogViewModel: DeleteLocalImageDialogViewModel,
) {
    // Captured during composition because onDeletionDone runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    IconButton(
        onClick = {
            deleteImageDialogViewModel.show(
                images = localCaptureDetailsViewModel.uiState.value.selectedImages.toList(),
                onDeletionDone = { success, _ ->
                    if (!success) {
                        // The second callback argument is ignored, and only the success flag
                        // decides whether the error snackbar shows.
                        onShowSnackBar(context.getString(R.string.unknown_error_deleting_images))
                    }
                    localCaptureDetailsViewModel.refreshContent()
                },
            )
            localCaptureDetailsViewModel.toggleMultiSelect(false)
        },
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_delete_outline),
            contentDescription = "Delete",
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
        )
    }
}

/**
 * Turns a tap into one save. On Android 11 (API 30) and higher it saves straight away. Below that,
 * it keeps the storage permission flow in composition until permission is granted or the request
 * is declined.
 */
@Composable
private fun DownloadButton(saveSelectedImages: () -> Unit) {
    // A tap only sets this flag. It is reset to false when the save starts or the permission
    // request is declined, so each tap triggers at most one save.
    var saveSelectedImageClicked by remember { mutableStateOf(false) }

    if (saveSelectedImageClicked) {
        // From API level R on, no storage permission is requested before saving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The flag is cleared before the save so that the recomposition this triggers does not
            // call saveSelectedImages again.
            saveSelectedImageClicked = false
            saveSelectedImages()
        } else {
            // Stays in composition while the flag is true. If permission is not granted,
            // hasPermission does nothing and the flag stays set until onNegativeAction clears it.
            RequirePermission(
                onNegativeAction = { saveSelectedImageClicked = false },
                hasPermission = { granted ->
                    if (granted) {
                        saveSelectedImageClicked = false
                        saveSelectedImages()
                    }
                },
            )
        }
    }

    // The tap only records intent, and the composition branch above performs the save, because the
    // permission flow must run as composable content.
    IconButton(onClick = {
        saveSelectedImageClicked = true
    }) {
        Image(
            painter = painterResource(id = R.drawable.ic_download),
            contentDescription = "Download",
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
        )
    }
}

/**
 * Asks for read and write external storage through BrisariaRequirePermission, supplying an
 * explanation dialog and a dialog that points to settings. In both dialogs, cancelling or
 * dismissing calls onDismiss and then onNegativeAction so the caller can clear its pending state.
 * The content slot forwards whether all permissions are granted to hasPermission.
 */
@Suppress("unused", "CyclomaticComplexMethod")
@Composable
private fun RequirePermission(
    onNegativeAction: () -> Unit,
    hasPermission: @Composable (granted: Boolean) -> Unit = { _ -> },
) {
    // The same message layout is reused for both dialogs. The positive button either starts the
    // system request or goes to settings, depending on which callback the dialog receives.
    BrisariaRequirePermission(
        permissions =
            listOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ),
        infoDialog = { requestPermission, onDismiss ->
            BrisariaBaseDialog(
                title = stringResource(R.string.permissions_dialog_title),
                message = stringResource(R.string.permissions_dialog_storage),
                positiveButtonText = stringResource(R.string.continue_str),
                negativeButtonText = stringResource(R.string.cancel),
                onPositiveButtonClicked = requestPermission,
                onNegativeButtonClicked = {
                    onDismiss()
                    onNegativeAction()
                },
                onDismissRequest = {
                    onDismiss()
                    onNegativeAction()
                },
            )
        },
        settingsDialog = { settingsRequestPermission, onDismiss ->
            BrisariaBaseDialog(
                title = stringResource(R.string.permissions_dialog_title),
                message = stringResource(R.string.permissions_dialog_storage_settings_prompt),
                positiveButtonText = stringResource(R.string.permissions_dialog_go_to_settings_button),
                negativeButtonText = stringResource(R.string.cancel),
                onPositiveButtonClicked = settingsRequestPermission,
                onNegativeButtonClicked = {
                    onDismiss()
                    onNegativeAction()
                },
                onDismissRequest = {
                    onDismiss()
                    onNegativeAction()
                },
            )
        },
        content = { allPermissionsGranted, _ ->
            hasPermission(allPermissionsGranted)
        },
    )
}

/**
 * Formats the first image's capture timestamp in the capture's own time zone. It returns an empty
 * string when the capture is null, has no images, or the first image has no timestamp.
 */
private fun getSubtitle(editableCapture: EditableCapture?): String {
    val startTimestamp = editableCapture?.images?.firstOrNull()?.captureTimestampMillis
    // The non-null assertion holds because a non-null startTimestamp can only come from a non-null
    // editableCapture.
    return startTimestamp?.let { formatTime(it, editableCapture!!.captureTimeZone) } ?: ""
}

/**
 * Draws one thumbnail card. In multi-select mode it adds a top-start marker: a filled checkmark
 * when selected, an empty ringed circle otherwise. The caller supplies the click behaviour through
 * modifier.
 */
@Composable
fun SelectableImageItem(
    modifier: Modifier,
    image: MLYImage,
    selected: Boolean,
    isMultiSelectEnabled: Boolean,
) {
    Card(
        modifier = modifier,
        shape = brisariaShapes.extraSmall,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // image.path is passed as the URL to load. The Glide ObjectKey signature on
            // rotationDegrees makes a rotated image load fresh instead of reusing the cached
            // thumbnail. Load errors show a placeholder.
            RemoteImage(
                imageUrl = image.path,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                contentDescription = "Image",
                signatureKey = ObjectKey(image.rotationDegrees),
                cachedImageSize = ImageSize.DEFAULT_IMAGE_SIZE,
                sizeMultiplier = 0.35f,
                errorContent = {
                    Image(
                        painter = painterResource(R.drawable.selectable_image_placeholder),
                        contentDescription = null,
                    )
                },
            )

            // Outside multi-select no marker is drawn, whatever selected is.
            if (isMultiSelectEnabled) {
                if (selected) {
                    // The order matters: the outer padding offsets the 18dp circle from the
                    // corner, and the inner padding shrinks the checkmark within the filled
                    // circle.
                    Image(
                        modifier =
                            Modifier
                                .padding(brisariaSpacing.XS)
                                .size(18.dp)
                                .clip(brisariaShapes.circleShape)
                                .background(MaterialTheme.colorScheme.secondaryFixed)
                                .zIndex(brisariaDrawingOrder.button2)
                                .padding(brisariaSpacing.XXS),
                        painter = painterResource(id = R.drawable.ic_checkmark),
                        contentDescription = "Selected image",
                        colorFilter =
                            ColorFilter.tint(
                                color = MaterialTheme.colorScheme.onSecondaryFixed,
                            ),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // An unselected image shows a 2dp ring of the same size and colour in the same
                    // spot, so toggling does not shift the layout.
                    Box(
                        Modifier
                            .padding(brisariaSpacing.XS)
                            .size(18.dp)
                            .clip(brisariaShapes.circleShape)
                            .border(
                                width = 2.dp,
                                color = MaterialTheme.colorScheme.secondaryFixed,
                                shape = brisariaShapes.circleShape,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Shows a fixed-height, non-interactive map centred on the capture's location at zoom 14, with the
 * images' coordinates highlighted. Tapping it opens the full map through onNavigateToMap.
 */
@Composable
@Suppress("LongParameterList")
fun PreviewMap(
    location: LatLng,
    mapStyle: MapStyle,
    images: List<MLYImage>,
    onNavigateToMap: () -> Unit,
) {
    Card(
        modifier =
            Modifier
                .padding(
                    top = brisariaSpacing.medium,
                    bottom = brisariaSpacing.XS,
                ).height(182.dp)
                .fillMaxWidth(),
        shape = brisariaShapes.medium,
        border = BorderStroke(1.dp, color = MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The map itself takes no gestures, and the only interaction is the click forwarded to
        // navigation.
        NonInteractiveMapPreview(
            modifier = Modifier.fillMaxSize(),
            position = location,
            mapStyle = mapStyle,
            zoom = 14.0,
            highlightFilters =
                images
                    .map { LatLng(it.latitude, it.longitude) }
                    .let {
                        // All image coordinates go into one list, wrapped as the single element of
                        // the LocationFilter's list, so there is exactly one highlight filter.
                        listOf(
                            HighlightCaptureFilter.LocationFilter(MAP_FILTER_ID_LOCATION_FILTER, listOf(it)),
                        ).toImmutableList()
                    },
            onClick = {
                onNavigateToMap()
            },
        )
    }
}
