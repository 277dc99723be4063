/*
 * Provides the explore map screen through three public entry points: a general one, one for a
 * given user and one for a given capture. Each seeds ExploreViewModel in its own way, then hands
 * off to the private ExploreRoute with a back handler built from the current ExploreMode.
 * ExploreRoute collects state from the explore, report and map style view models and picks a top
 * bar per mode. It also hosts the filter, style, report and delete sheets, sends screen analytics,
 * and sets activity-wide orientation, system UI visibility and the keep-screen-on flag.
 */
package app.brisaria.android.presentation.explore

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.device.location.locationPermissionsGranded
import app.brisaria.android.common.device.phone.shareImage
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.dialog.deleteimage.DeleteImageDialog
import app.brisaria.android.presentation.dialog.deleteimage.DeleteRemoteImageDialogViewModel
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode.IMAGE_FULL_SCREEN
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode.MAP_FULL_SCREEN
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode.MAP_IMAGE_HYBRID
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode.SEARCH
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreUiState
import app.brisaria.android.presentation.explore.mapstylebottomsheet.MapStyleSelectionBottomSheet
import app.brisaria.android.presentation.explore.mapstylebottomsheet.MapStyleSelectionBottomSheetViewModel
import app.brisaria.android.presentation.explore.reportimage.ReportImageDialog
import app.brisaria.android.presentation.explore.reportimage.ReportImageDialogViewModel
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.hideSystemUI
import app.brisaria.android.presentation.showSystemUI
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.app.R
import com.mapzen.android.lost.internal.FusionEngine

/**
 * General explore entry point, centred on the last known location and asking for location
 * permission on start. Its back handler steps down through modes before leaving: IMAGE_FULL_SCREEN
 * goes to MAP_IMAGE_HYBRID, then to MAP_FULL_SCREEN, and only then is onNavigateBack called.
 */
@Composable
fun ExploreScreenRoute(
    onNavigateToUser: (String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    exploreViewModel: ExploreViewModel,
    mapStyleSelectionViewModel: MapStyleSelectionBottomSheetViewModel,
    reportImageDialogViewModel: ReportImageDialogViewModel,
    deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
) {
    // Start from the last known location when location permissions are granted.
    val context = LocalContext.current
    // Runs once when the route enters composition, so a known last location resets the position
    // and switches tracking on only then. A null last location leaves the view model untouched.
    LaunchedEffect(Unit) {
        if (locationPermissionsGranded(context)) {
            // The engine is built with a null callback and only its lastLocation is read; it
            // registers no updates here.
            val lastLocation = FusionEngine(context, null).lastLocation
            lastLocation?.let {
                // LatLng is built from the returned location, then tracking is switched on so the
                // map follows the user from that point.
                exploreViewModel.updatePosition(LatLng(it))
                exploreViewModel.onToggleTracking(true)
            }
        }
    }

    // Passes false for the map fullscreen toolbar, so this route shows no top bar in
    // MAP_FULL_SCREEN, and true to request location permission when the screen opens.
    ExploreRoute(
        exploreViewModel,
        mapStyleSelectionViewModel,
        reportImageDialogViewModel,
        deleteImageDialogViewModel,
        requestLocationDialogViewModel,
        onShowSnackBar,
        onNavigateBack = {
            when (exploreViewModel.uiState.value.mode) {
                MAP_FULL_SCREEN -> onNavigateBack()
                MAP_IMAGE_HYBRID -> exploreViewModel.openMapFullscreen()
                IMAGE_FULL_SCREEN -> exploreViewModel.openMapImageHybrid()
                // Search returns to the plain map instead of leaving the screen.
                SEARCH -> exploreViewModel.openMapFullscreen()
            }
        },
        onNavigateToUser = onNavigateToUser,
        isToolbarInMapFullscreenShown = false,
        isPermissionRequestedOnStart = true
    )
}

/**
 * Explore entry point opened for one user. It centres on the given location, titles the screen
 * with the user name and sets up the user filter. Its back handling is the same as the general
 * route's, but it keeps the default toolbar and permission flags.
 */
@Composable
fun ExploreUserScreenRoute(
    userId: String,
    userName: String,
    location: LatLng,
    onNavigateToUser: (String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    exploreViewModel: ExploreViewModel,
    mapStyleSelectionViewModel: MapStyleSelectionBottomSheetViewModel,
    reportImageDialogViewModel: ReportImageDialogViewModel,
    deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel
) {
    // The filter labels are resolved here because stringResource only works inside composition.
    val yourImagery = stringResource(id = R.string.explorer_user_filter_your_imagery)
    val allImagery = stringResource(id = R.string.explorer_user_filter_all_imagery)
    // Keyed on the route's user and location, so these run once rather than on every
    // recomposition.
    LaunchedEffect(userId, userName, location) {
        exploreViewModel.updatePosition(location)
        exploreViewModel.setTitle(userName)
        // Both localized labels go in with the user, so the view model can name the user's own
        // imagery filter and the unfiltered one.
        exploreViewModel.setupUserFilter(userId, userName, yourImagery, allImagery)
    }

    ExploreRoute(
        exploreViewModel,
        mapStyleSelectionViewModel,
        reportImageDialogViewModel,
        deleteImageDialogViewModel,
        requestLocationDialogViewModel,
        onShowSnackBar,
        onNavigateBack = {
            when (exploreViewModel.uiState.value.mode) {
                MAP_FULL_SCREEN -> onNavigateBack()
                MAP_IMAGE_HYBRID -> exploreViewModel.openMapFullscreen()
                IMAGE_FULL_SCREEN -> exploreViewModel.openMapImageHybrid()
                SEARCH -> exploreViewModel.openMapFullscreen()
            }
        },
        onNavigateToUser = onNavigateToUser
    )
}

/**
 * Explore entry point opened on one capture. Unlike the other routes, back from MAP_IMAGE_HYBRID
 * leaves the screen, because the hybrid view is where this route starts.
 */
@Composable
fun ExploreCaptureScreenRoute(
    imageId: String,
    userName: String,
    location: LatLng,
    onNavigateToUser: (String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    exploreViewModel: ExploreViewModel,
    mapStyleSelectionViewModel: MapStyleSelectionBottomSheetViewModel,
    reportImageDialogViewModel: ReportImageDialogViewModel,
    deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel
) {
    // Keyed on imageId and location, so the capture is selected again only when either one
    // changes.
    LaunchedEffect(imageId, location) {
        exploreViewModel.selectImage(imageId, location)
    }

    // This call sits outside any effect, so it runs on every recomposition of this route.
    exploreViewModel.setTitle(userName)

    ExploreRoute(
        exploreViewModel,
        mapStyleSelectionViewModel,
        reportImageDialogViewModel,
        deleteImageDialogViewModel,
        requestLocationDialogViewModel,
        onShowSnackBar,
        onNavigateBack = {
            when (exploreViewModel.uiState.value.mode) {
                MAP_FULL_SCREEN -> onNavigateBack()
                // From the hybrid view the user goes straight back rather than to the plain map.
                MAP_IMAGE_HYBRID -> onNavigateBack()
                IMAGE_FULL_SCREEN -> exploreViewModel.openMapImageHybrid()
                SEARCH -> exploreViewModel.openMapFullscreen()
            }
        },
        onNavigateToUser = onNavigateToUser
    )
}

/**
 * Shared body for all three routes. It wires the explore, style, report and delete view models
 * into one Scaffold. onNavigateBack is the mode-aware handler built by the caller, and the two
 * flags let each route choose toolbar and permission behaviour.
 */
@Composable
private fun ExploreRoute(
    exploreViewModel: ExploreViewModel,
    mapStyleSelectionViewModel: MapStyleSelectionBottomSheetViewModel,
    reportImageDialogViewModel: ReportImageDialogViewModel,
    deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel,
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToUser: (String) -> Unit,
    isToolbarInMapFullscreenShown: Boolean = true,
    isPermissionRequestedOnStart: Boolean = false

) {
    // Reading .value makes this composable recompose on each state change; collection stops while
    // the lifecycle is below STARTED.
    val uiState = exploreViewModel.uiState.collectAsStateWithLifecycle().value
    val reportUiState = reportImageDialogViewModel.uiState.collectAsStateWithLifecycle().value
    val mapStyleSelectionUiState = mapStyleSelectionViewModel.uiState.collectAsStateWithLifecycle().value
    // The activity is used for the window flags, orientation, system UI, sharing and analytics
    // below.
    val activity = LocalContext.current.findActivity()

    // Reset the position while the map style bottom sheet is shown.
    if (mapStyleSelectionUiState.isShown) {
        // This runs during composition, so each recomposition while the sheet is shown repeats the
        // call.
        exploreViewModel.updatePosition(null)
    }

    HandleOrientation(uiState.mode)
    // Example: MAP_IMAGE_HYBRID maps to IMAGE_DETAILS_UPLOADED, SEARCH to EXPLORE_SEARCH, and both
    // IMAGE_FULL_SCREEN and MAP_FULL_SCREEN to EXPLORE.
    val screenName =
        if (uiState.mode == MAP_IMAGE_HYBRID) {
            ScreenName.IMAGE_DETAILS_UPLOADED
        } else if (uiState.mode == SEARCH) {
            ScreenName.EXPLORE_SEARCH
        } else {
            ScreenName.EXPLORE
        }
    // Keyed on isShown only, so other changes in the sheet state do not track the view again.
    LaunchedEffect(
        screenName,
        mapStyleSelectionUiState.isShown
    ) {
        // While the style sheet is open, MAP_STYLES is tracked in place of the mode-based name,
        // and closing it tracks the mode name again.
        AnalyticsManager.analytics.trackScreenView(
            activity,
            if (mapStyleSelectionUiState.isShown) {
                ScreenName.MAP_STYLES
            } else {
                screenName
            }
        )
    }

    val isPortrait =
        LocalConfiguration.current.orientation.isPortrait()
    // Keyed on orientation, so system UI changes once per rotation rather than on every
    // recomposition. HandleOrientation lets the activity rotate in IMAGE_FULL_SCREEN, and turning
    // to landscape there hides the bars.
    LaunchedEffect(isPortrait) {
        if (isPortrait) {
            activity.showSystemUI()
        } else {
            activity.hideSystemUI()
        }
    }

    Scaffold(
        topBar = {
            val imageDeletionMessageSnackBar =
                stringResource(id = R.string.image_remote_delete_message)
            val deletionFailedMessage = stringResource(id = R.string.delete_failed_message)
            val onImageDeletion: (Boolean) -> Unit = remember(
                onShowSnackBar,
                imageDeletionMessageSnackBar,
                deletionFailedMessage
            ) {
                { isDeleted ->
                    onShowSnackBar(if (isDeleted) imageDeletionMessageSnackBar else deletionFailedMessage)
                }
            }
            when (uiState.mode) {
                IMAGE_FULL_SCREEN -> {
                    // In landscape the fullscreen image gets no top bar, matching the hidden
                    // system UI.
                    if (isPortrait) {
                        ExploreImageScreenToolbar(
                            title = "",
                            onBackClick = onNavigateBack,
                            onShareImageClick = {
                                uiState.imageKey?.let { activity.shareImage(it) }
                            },
                            onReportImageClick = getOnReportImageClick(
                                uiState,
                                reportImageDialogViewModel
                            ),
                            onDeleteImageClick = getOnDeleteImageClick(
                                uiState,
                                deleteImageDialogViewModel,
                                onImageDeletion
                            )
                        )
                    }
                }

                MAP_IMAGE_HYBRID -> {
                    ExploreImageScreenToolbar(
                        title = "",
                        onBackClick = onNavigateBack,
                        onShareImageClick = { uiState.imageKey?.let { activity.shareImage(it) } },
                        onReportImageClick = getOnReportImageClick(
                            uiState,
                            reportImageDialogViewModel
                        ),
                        onDeleteImageClick = getOnDeleteImageClick(
                            uiState,
                            deleteImageDialogViewModel,
                            onImageDeletion
                        )
                    )
                }

                // A title-only toolbar with back; ExploreScreenRoute turns it off by passing
                // false.
                MAP_FULL_SCREEN -> if (isToolbarInMapFullscreenShown) ExploreImageScreenToolbar(
                    uiState.title,
                    onNavigateBack
                )

                // Search mode has no top bar.
                SEARCH -> {}
            }
        },
        bottomBar = {
            UserFilterBottomSheet(
                uiState,
                onToggleFilter = { userFilter, isSelected ->
                    exploreViewModel.toggleUserFilter(userFilter, isSelected)
                },
                onDismissRequest = { exploreViewModel.showUserFilterDialog(false) }
            )
            MapStyleSelectionBottomSheet(
                mapStyleSelectionUiState,
                onStyleSelected = { mapStyleSelectionViewModel.updateCurrentMapStyle(it) },
                onDismiss = { mapStyleSelectionViewModel.hide() }
            )
            ReportImageDialog(
                reportUiState,
                onReasonSelected = { reportImageDialogViewModel.selectReason(it) },
                onFeedbackChanged = { reportImageDialogViewModel.updateFeedback(it) },
                onSubmit = { reportImageDialogViewModel.submitReport() },
                onDismiss = { reportImageDialogViewModel.hide() }
            )
            DeleteImageDialog(deleteImageDialogViewModel)
        }
    ) {
        // it is the Scaffold content padding, passed through so the map and image content sit
        // between the bars.
        ExploreScreen(
            it,
            uiState,
            onImageSelected = exploreViewModel::selectImage,
            onLocateClick = exploreViewModel::onToggleTracking,
            onColorByAgeClick = exploreViewModel::toggleColorByAge,
            onOpenImageFullscreenClick = exploreViewModel::openImageFullscreen,
            onCloseImageFullscreenClick = exploreViewModel::openMapImageHybrid,
            onImageInteraction = exploreViewModel::selectAndCenterImage,
            onImageUsername = { creatorId, creatorUsername ->
                exploreViewModel.setImageCreator(creatorUsername, creatorId)
            },
            onImageDate = exploreViewModel::setDate,
            onSelectStyleClick = mapStyleSelectionViewModel::show,
            onSearch = exploreViewModel::search,
            onSelectSearchResult = exploreViewModel::selectSearchResult,
            onSearchActive = exploreViewModel::onSearchActive,
            onSelectedSequence = exploreViewModel::highlightImageCapture,
            onUserInfoClick = onNavigateToUser,
            onUserFilterClick = { exploreViewModel.showUserFilterDialog(true) },
            isPermissionRequested = isPermissionRequestedOnStart,
            requestLocationDialogViewModel = requestLocationDialogViewModel
        )
    }
    // Placed after the Scaffold so the keep-screen-on flag follows the same mode that picked the
    // toolbar.
    HandleScreenDimming(uiState.mode)

    // show snackbar on the explore screen
    if (reportUiState.isSuccess) {
        // The flag is consumed before the message is shown; while isSuccess stayed true, every
        // recomposition would enter this branch and show the snackbar again.
        reportImageDialogViewModel.consumeSuccess()
        val message = stringResource(id = R.string.report_image_success_message)
        onShowSnackBar(message)
    } else if (reportUiState.isError) {
        // Any report error is reported with the no-network upload text.
        reportImageDialogViewModel.consumeError()
        val message = stringResource(id = R.string.notification_upload_nonetwork_text)
        onShowSnackBar(message)
    }
}

/**
 * Returns null when reporting is disabled, in place of a no-op lambda. The lambda captures this
 * uiState snapshot, so a click uses the image key from the composition that built it. A null key
 * makes the click do nothing.
 */
private fun getOnReportImageClick(
    uiState: ExploreUiState,
    reportImageDialogViewModel: ReportImageDialogViewModel
): (() -> Unit)? {
    return if (uiState.isReportImageActionEnabled) {
        {
            uiState.imageKey?.let(
                reportImageDialogViewModel::show
            )
        }
    } else null
}

/**
 * Like getOnReportImageClick, returns null when deletion is disabled. Otherwise it opens the
 * delete dialog for one image and reports only the boolean result to onDeletion.
 */
private fun getOnDeleteImageClick(
    uiState: ExploreUiState,
    deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel,
    onDeletion: (Boolean) -> Unit
): (() -> Unit)? {
    return if (uiState.isDeleteImageActionEnabled) {
        {
            uiState.imageKey?.let { imageId ->
                deleteImageDialogViewModel.show(
                    listOf(imageId),
                    onDeletionDone = { isDeleted, _ -> onDeletion(isDeleted) }
                )
            }
        }
    } else null
}

/**
 * Sets the requested orientation directly on each composition: every mode except IMAGE_FULL_SCREEN
 * is locked to portrait, and the fullscreen image follows the sensor.
 */
@Composable
private fun HandleOrientation(mode: ExploreMode) {
    val activity = LocalContext.current.findActivity()
    when (mode) {
        MAP_IMAGE_HYBRID,
        SEARCH,
        MAP_FULL_SCREEN -> activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        IMAGE_FULL_SCREEN -> activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
    }
}

/**
 * Keeps the screen on while a map or image is displayed and lets it dim in SEARCH. It reapplies
 * the flag on ON_START, clears it on ON_STOP and clears it again when it leaves composition.
 */
@Composable
private fun HandleScreenDimming(mode: ExploreMode) {
    val activity = LocalContext.current.findActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The remembered observer is created once, so it reads the latest mode through this state
    // instead of the mode it was created with.
    val currentMode by rememberUpdatedState(mode)

    // Applied during composition so a mode change updates the flag at once, without waiting for a
    // lifecycle event.
    when (mode) {
        MAP_IMAGE_HYBRID,
        IMAGE_FULL_SCREEN,
        MAP_FULL_SCREEN -> activity.window.addFlags(FLAG_KEEP_SCREEN_ON)

        SEARCH -> activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
    }
    val lifecycleObserver = remember {
        LifecycleEventObserver { _, event ->
            when (event) {

                // Restores the flag on return to the foreground, since ON_STOP cleared it whatever
                // the mode.
                Lifecycle.Event.ON_START -> {
                    when (currentMode) {
                        IMAGE_FULL_SCREEN,
                        MAP_FULL_SCREEN,
                        MAP_IMAGE_HYBRID -> activity.window.addFlags(FLAG_KEEP_SCREEN_ON)

                        SEARCH -> activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
                    }
                }

                Lifecycle.Event.ON_STOP -> activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
                else -> {}
            }
        }
    }
    // Keyed on the lifecycle, so a new lifecycle owner moves the observer to it.
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            // Clearing on dispose stops the flag from outliving this screen on the shared activity
            // window.
            activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
        }
    }
}
