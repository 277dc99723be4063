/*
 * Builds the home screen: a top bar with avatar, name, optional upload shortcuts and a leaderboard
 * button, above a pull-to-refresh LazyColumn whose rows come from HomepageLazyListContent, plus
 * public cards for processing captures, uploads in progress, welcome messages and upload
 * reminders. Data flows one way from HomepageViewModel.uiState into the composables, and user
 * actions go back as view model calls (refresh, loadMoreCaptures, the reset methods) or as
 * navigation callbacks the caller supplies. One LazyListState is shared, and its scroll position
 * drives both header collapse and paging. The three dialog view models go both to their dialogs in
 * the content area and to the header and list code.
 */
package app.brisaria.android.presentation.homepage

import android.content.pm.ActivityInfo
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.theme.colors.getSecondaryGradientFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.Capture.Companion.CaptureState
import app.brisaria.android.domain.model.capture.LatLng
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.common.compose.IntentStatus
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialog
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialog
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialog
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.profile.CapturesListItem
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.res.pluralStringResource
import app.brisaria.android.common.design.theme.colors.getSurfaceContainerOpacity
import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import app.brisaria.android.common.design.theme.typography.refTypography
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import app.brisaria.android.common.design.theme.colors.getOnSecondaryFixed
import androidx.compose.material3.Card
import androidx.compose.ui.res.stringArrayResource
import app.brisaria.android.common.design.components.BrisariaAnimatedText
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import androidx.compose.ui.text.style.TextDecoration
import app.brisaria.android.common.design.theme.colors.surfaceContainerOpacity

/**
 * Passed as the map filterType when the previewed capture is opened on the map, together with that
 * capture's id and location.
 */
private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"

/**
 * Hosts the whole home screen and wires the view model state to the top bar, list, dialogs and
 * one-shot snackbar effects. Callbacks built here are remembered with keys, so a new lambda is
 * only created when one of the values it captures changes.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
@Composable
fun HomepageScreen(
    modifier: Modifier,
    onNavigateToLeaderboard: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToProfile: (userName: String, userId: String?) -> Unit,
    onNavigateToCamera: () -> Unit,
    onNavigateToCapture: (userName: String, Capture) -> Unit,
    onNavigateToMap: (
        filterType: String,
        selectedFeatureId: String,
        location: LatLng,
    ) -> Unit,
    onNavigateToCommunity: () -> Unit,
    onNavigateToCommunityCard: (item: CommunityNewsCardItem) -> Unit,
    onNavigateToLocalCapturesUpload: () -> Unit,
    onNavigateToLearnMore: () -> Unit,
    onShowSnackbar: (
        String,
        actionText: String?,
        onSnackbarAction: (() -> Unit)?,
    ) -> Unit,
    homepageViewModel: HomepageViewModel,
    automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
    guestDialogViewModel: GuestDialogViewModel,
    deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
) {
    // Adapter for messages that need no action button; it is rebuilt only when onShowSnackbar
    // changes, so effects and callbacks can hold it across recompositions.
    val showSnackbar: (String) -> Unit = remember(onShowSnackbar) {
        { message -> onShowSnackbar(message, null, null) }
    }

    // Collection follows the lifecycle, and reading value here makes every new state recompose the
    // screen.
    val uiState = homepageViewModel.uiState.collectAsStateWithLifecycle().value
    // Rebuilt only when the user id changes, so the list gets the same filter object across
    // ordinary recompositions.
    val highlightFilter = remember(uiState.userId) { HighlightCaptureFilter.UserFilter(uiState.userId) }
    val lazyListState = rememberLazyListState()
    // The same brush paints the top bar row and is handed to the list content as topBarGradient,
    // so both use the same colors.
    val backgroundGradient =
        Brush.horizontalGradient(MaterialTheme.colorScheme.getSecondaryGradientFixed())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so onUiVisible runs once when the screen enters composition and onUiHidden
    // runs once when it leaves, always as a pair.
    DisposableEffect(Unit) {
        homepageViewModel.onUiVisible()
        onDispose { homepageViewModel.onUiHidden() }
    }
    // Reset rotation back to portrait
    LaunchedEffect(true) {
        // Runs once each time the screen enters composition, so returning from a screen that
        // allowed rotation puts the activity back in portrait.
        context.findActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // Load more items when scrolling to the end and still if there isn't any "Loading" item
    LaunchedEffect(lazyListState.canScrollForward) {
        // The effect restarts whenever canScrollForward flips, and also on first composition, so a
        // list too short to scroll asks for more at once. The Loading check stops a second request
        // while one is already shown in the list.
        if (!lazyListState.canScrollForward && !uiState.remoteCaptures.contains(
                CapturesListItem.Loading,
            )
        ) {
            homepageViewModel.loadMoreCaptures()
        }
    }

    // Strings are read during composition because stringResource is composable and cannot be
    // called from inside the LaunchedEffect blocks below.
    val emailUpdatedString = stringResource(R.string.email_verified_notification)
    val emailVerificationStatusFailedString =
        stringResource(R.string.registration_confirm_email_failed_message)
    // Restarts each time emailConfirmation changes. On SUCCESS the reset is handed over as the
    // snackbar action callback, so it runs only when onShowSnackbar invokes that callback; on
    // FAILURE the reset happens right after the message.
    LaunchedEffect(uiState.emailConfirmation) {
        when (uiState.emailConfirmation) {
            IntentStatus.SUCCESS -> {
                onShowSnackbar(
                    emailUpdatedString,
                    null,
                ) {
                    homepageViewModel.resetEmailConfirmation()
                }
            }

            IntentStatus.FAILURE -> {
                showSnackbar(emailVerificationStatusFailedString)
                homepageViewModel.resetEmailConfirmation()
            }

            IntentStatus.NONE -> {} // Do nothing
        }
    }

    val viewProfileString =
        stringResource(R.string.email_verified_notification_view_profile_action)
    val failedToUpdateEmailString = stringResource(
        R.string.edit_profile_error_update_email_message,
    )
    // Every value, NONE included, ends with resetEmailVerificationStatus, so each status is acted
    // on once and then cleared.
    LaunchedEffect(uiState.userEmailUpdated) {
        when (uiState.userEmailUpdated) {
            IntentStatus.SUCCESS -> {
                onShowSnackbar(
                    emailUpdatedString,
                    viewProfileString,
                ) {
                    // The View profile action does nothing when userId is null, so a profile is
                    // only opened for a known user.
                    uiState.userId?.let { userId ->
                        onNavigateToProfile(uiState.userName, userId)
                    }
                }
            }

            IntentStatus.FAILURE -> {
                showSnackbar(failedToUpdateEmailString)
            }

            IntentStatus.NONE -> {} // Do nothing
        }
        homepageViewModel.resetEmailVerificationStatus()
    }

    // refreshing mirrors uiState.isRefreshing, so the spinner stays until the view model clears
    // that flag after refresh().
    val pullRefreshState = rememberPullRefreshState(
        refreshing = uiState.isRefreshing,
        onRefresh = {
            homepageViewModel.refresh()
        },
    )

    // Reacts to scrolling and saves information if the header must be collapsed or not
    var isHeaderCollapsed by remember { mutableStateOf(false) }
    // Keyed on the list state object, so the collector starts once and keeps running for as long
    // as that state is remembered.
    LaunchedEffect(lazyListState) {
        // The header is collapsed once the list is scrolled away from the top and expands again
        // when the top is reached. collectLatest keeps only the newest value, so quick scroll
        // changes never leave it on an older state.
        snapshotFlow { lazyListState.canScrollBackward }.collectLatest { canScrollBackward ->
            isHeaderCollapsed = canScrollBackward
        }
    }
    // Captures in FAILED_IN_PROCESSING open no detail screen; the user gets the message for their
    // error code instead. Every other state navigates with the current user name, which is why
    // userName is a remember key.
    val onCaptureClicked: (Capture) -> Unit =
        remember(onNavigateToCapture, uiState.userName) {
            { capture ->
                if (capture.state == CaptureState.FAILED_IN_PROCESSING) {
                    scope.launch {
                        showSnackbar(getFailedCaptureMessage(context, capture.errorCode))
                    }
                } else {
                    onNavigateToCapture(uiState.userName, capture)
                }
            }
        }
    // Does nothing when no capture is previewed. A capture without a location is sent with
    // LatLng(0, 0), so the map call always gets a location.
    val onPreviewedCaptureClicked: () -> Unit = remember(
        uiState.previewedCapture,
        onNavigateToMap,
    ) {
        {
            uiState.previewedCapture?.let { capture ->
                onNavigateToMap.invoke(
                    MAP_FILTER_ID_LOCAL_CAPTURES,
                    capture.id.toString(),
                    capture.location ?: LatLng(0.0f, 0.0f),
                )
            }
        }
    }
    val captureDeletedMessage = stringResource(R.string.capture_deleted_message)
    // Opens the delete dialog for the given capture. A confirmed delete shows the deleted message
    // and then calls the caller's deletedCallback; a refusal passes straight to notDeletedCallback
    // with no message.
    val onDeleteCapture: (
        captureToDelete: CaptureSequence,
        deletedCallback: () -> Unit,
        notDeletedCallback: () -> Unit,
    ) -> Unit =
        remember(deleteCaptureDialogViewModel) {
            { captureToDelete, deletedCallback, notDeletedCallback ->
                deleteCaptureDialogViewModel.show(
                    capture = captureToDelete,
                    deleteCallback = {
                        showSnackbar(captureDeletedMessage)
                        deletedCallback()
                    },
                    dontDeleteCallback = notDeletedCallback,
                )
            }
        }
    // The top bar is a column of the header row and, when the header is collapsed, an upload
    // progress bar. The content holds the three dialogs and the pull-to-refresh list.
    Scaffold(modifier = modifier, topBar = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar section with profile picture and name
            Row(
                modifier = Modifier
                    .background(backgroundGradient)
                    .padding(horizontal = brisariaSpacing.small, vertical = 0.dp)
                    .statusBarsPadding(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Top padding goes from 10dp when expanded to preSmall when collapsed, animated.
                // With the 44dp image and 10dp bottom padding, the expanded avatar area is 10 + 44
                // + 10 = 64dp tall.
                val animatedTopPadding by
                    animateDpAsState(
                        targetValue =
                            if (isHeaderCollapsed) {
                                brisariaSpacing.preSmall
                            } else {
                                10.dp
                            },
                        label = "",
                    )
                // Bottom padding animates between 10dp and XXS, in step with the top padding, so
                // the bar shrinks smoothly rather than jumping.
                val animatedBottomPadding by
                    animateDpAsState(
                        targetValue =
                            if (isHeaderCollapsed) {
                                brisariaSpacing.XXS
                            } else {
                                10.dp
                            },
                        label = "",
                    )
                // The size itself is not animated; animateContentSize sits before size() in the
                // chain, so the 44dp to 32dp change is animated there.
                val imageSize = if (isHeaderCollapsed) 32.dp else 44.dp
                // The same modifier is used by the remote image and by its fallback icon, so both
                // share size, circle clip and the click action.
                val imageModifier = Modifier
                    .padding(top = animatedTopPadding, bottom = animatedBottomPadding)
                    .animateContentSize()
                    .size(imageSize)
                    .clip(brisariaShapes.circleShape)
                    .clickable(
                        onClick = {
                            ProfileImageClickAction(
                                uiState,
                                onNavigateToProfile,
                                onNavigateToSettings,
                                guestDialogViewModel,
                            )()
                        },
                    )
                // Shared by the remote avatar and the fallback icon so both describe the same
                // thing.
                val contentDescription = "Profile"
                // The trailing lambda passed to RemoteImage supplies the AccountCircle icon,
                // styled with the same modifier as the avatar.
                RemoteImage(
                    imageUrl = uiState.userAvatarUrl,
                    contentDescription = contentDescription,
                    modifier = imageModifier,
                    contentScale = ContentScale.Crop,
                ) {
                    Image(
                        imageVector = Icons.Filled.AccountCircle,
                        contentDescription = contentDescription,
                        modifier = imageModifier,
                    )
                }

                // The name is only shown in the expanded header; collapsing hides it to make room
                // for the upload shortcut.
                AnimatedVisibility(visible = !isHeaderCollapsed) {
                    UserName(
                        uiState = uiState,
                        onNavigateToProfile = onNavigateToProfile,
                    )
                }

                // Takes all spare width, pushing the upload shortcut and leaderboard button to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1f))

                // The upload shortcut appears only when there are captures to upload and the
                // header is collapsed.
                uiState.capturesToUploadItem?.let {
                    AnimatedVisibility(visible = isHeaderCollapsed) {
                        // Runs UploadReminderButton with the content object as receiver, which
                        // carries the state and the view models that the button needs.
                        with(UploadReminderButtonContent(
                            uiState = uiState,
                            homepageViewModel = homepageViewModel,
                            automaticUploadDialogViewModel = automaticUploadDialogViewModel,
                            guestDialogViewModel = guestDialogViewModel,
                        )) { UploadReminderButton() }
                    }
                }

                // Modifier order matters: clip, background and size make a 36dp circle, clickable
                // covers the whole circle, and the trailing 9dp padding leaves an 18dp icon inside
                // it (36 - 2 * 9).
                Image(
                    imageVector = ImageVector.vectorResource(
                        id = R.drawable.ic_leaderboard,
                    ),
                    contentDescription = "Leaderboard button",
                    modifier = Modifier
                        .clip(brisariaShapes.circleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                        .size(36.dp)
                        .clickable {
                            onNavigateToLeaderboard.invoke()
                        }
                        .padding(9.dp), // content padding
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )
            }

            // Shown below the header row only when an upload is in progress and the header is
            // collapsed.
            uiState.uploadInProgressItem?.let { uploadInProgressItem ->
                AnimatedVisibility(visible = isHeaderCollapsed) {
                    with(UploadProgressIndicatorContent(uploadInProgressItem)) { UploadProgressIndicator() }
                }
            }
        }
    }, content = { innerPadding ->
        DeleteCaptureDialog(deleteCaptureDialogViewModel)
        AutomaticUploadDialog(automaticUploadDialogViewModel)
        GuestDialog(guestDialogViewModel)
        Box(
            modifier = Modifier
                .pullRefresh(pullRefreshState)
                .fillMaxHeight()
                .background(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                )
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Disables the overscroll effect for the homepage content
            CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                // The lazy list state drives load-more and header collapsing.
                LazyColumn(
                    state = lazyListState,
                    content = HomepageLazyListContent(
                        uiState = uiState,
                        highlightFilter = highlightFilter,
                        onNavigateToCamera = onNavigateToCamera,
                        onCaptureClicked = onCaptureClicked,
                        onPreviewedCaptureClicked = onPreviewedCaptureClicked,
                        onDeleteCapture = onDeleteCapture,
                        topBarGradient = backgroundGradient,
                        onNavigateToLearnMore = onNavigateToLearnMore,
                        homepageViewModel = homepageViewModel,
                        onNavigateToLocalCapturesUpload = onNavigateToLocalCapturesUpload,
                        automaticUploadDialogViewModel = automaticUploadDialogViewModel,
                        guestDialogViewModel = guestDialogViewModel,
                        onNavigateToCommunity = onNavigateToCommunity,
                        onNavigateToCommunityCard = onNavigateToCommunityCard,
                    ),
                )
            }
            // Drawn after the list inside the Box, so it sits on top of the list, centered at the
            // top edge.
            PullRefreshIndicator(
                refreshing = uiState.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    })
}

// The user's name beside the avatar in the top bar; it opens the user's profile.
@Composable
private fun UserName(
    uiState: HomepageViewModel.HomepageUiState,
    onNavigateToProfile: (userName: String, userId: String?) -> Unit,
) {
    // The click passes userId even when it is null, unlike the snackbar action above, which opens
    // the profile only for a known id.
    Text(
        text = uiState.userName,
        modifier = Modifier
            .padding(horizontal = brisariaSpacing.preSmall)
            .clickable { onNavigateToProfile(uiState.userName, uiState.userId) },
        style = refTypography.bodyLargeBold,
        color = MaterialTheme.colorScheme.onSecondaryFixed,
    )
}

// Maps a capture error code to the string resource that describes the failed capture,
// and returns that text.
private fun getFailedCaptureMessage(context: Context, errorCode: Capture.Companion.ErrorCode): String {
    // Each listed error code picks its own message; any other code falls back to the generic
    // reupload text.
    val resId = when (errorCode) {
        Capture.Companion.ErrorCode.RESTRICTED_AREA -> R.string.failed_capture_restricted_area
        Capture.Companion.ErrorCode.INVALID_GPS_DATA -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.INVALID_CAPTURE_TIME -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.CORRUPT_IMAGE_DATA -> R.string.failed_capture_corupt_image_data
        Capture.Companion.ErrorCode.IMAGE_RESOLUTION_EXCEEDS_LIMIT -> R.string.failed_capture_image_resolution_exceeds_limits
        Capture.Companion.ErrorCode.NO_FRAMES_IN_BLACKVUE -> R.string.failed_capture_no_frames_in_balckvue
        Capture.Companion.ErrorCode.CAPTURE_TIME_IN_FUTURE -> R.string.failed_capture_time_in_future
        else -> R.string.failed_capture_generic_reupload
    }
    // Resolved through the Context rather than stringResource because this runs outside
    // composition, inside a click handler.
    return context.getString(resId)
}

/**
 * Card that tells how many captures are still processing and over which dates, using a plural
 * string keyed on the capture count.
 */
@Composable
fun ProcessingCapturesCard(
    modifier: Modifier = Modifier,
    processingCapturesItem: HomepageViewModel.ProcessingCapturesItem,
) {
    // Full width, rounded, on the translucent surface color, with the title and description
    // stacked and XXS apart.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(brisariaShapes.medium)
                .background(
                    color = MaterialTheme.colorScheme.getSurfaceContainerOpacity(),
                ).padding(
                    start = brisariaSpacing.small,
                    end = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    bottom = brisariaSpacing.preSmall,
                ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(brisariaSpacing.xXS),
    ) {
        Text(
            text = stringResource(R.string.captures_processing_card_title),
            style = refTypography.bodyLargeBold,
            color = MaterialTheme.colorScheme.onSecondaryFixed,
        )
        // Both dates go through the same formatter, which gives the short month name and day
        // number in the default locale.
        val startDate = processingCapturesDateFormat.format(processingCapturesItem.startDate)
        val endDate = processingCapturesDateFormat.format(processingCapturesItem.endDate)
        // A single date is shown when the captures start and end on the same day
        val rangeDateString = if (startDate == endDate) startDate else "$startDate-$endDate"
        // numberOfCaptures is used twice: as the count that chooses the plural form and as the
        // first format argument in the text.
        Text(
            text =
                pluralStringResource(
                    id = R.plurals.captures_processing_card_description,
                    count = processingCapturesItem.numberOfCaptures,
                    processingCapturesItem.numberOfCaptures,
                    rangeDateString,
                ),
            style = refTypography.bodyMidRegular,
            color = MaterialTheme.colorScheme.onSecondaryFixed,
        )
    }
}

/**
 * A getter, so each read builds a new formatter with the locale that is the default at that
 * moment.
 */
private val processingCapturesDateFormat: SimpleDateFormat
    get() = SimpleDateFormat("MMM d", Locale.getDefault())

// Card that shows an upload in progress, with its progress bar, its size description and a cancel button.
@Composable
fun UploadInProgressCard(
    modifier: Modifier = Modifier,
    uploadInProgressItem: HomepageViewModel.UploadInProgressItem,
    onCancelClick: () -> Unit,
) {
    // Uploaded size divided by total size, with the divisor at least 1 so a total of 0 cannot
    // divide by zero, then capped at 0.99. For 50 of 200 MB this gives 0.25; for 300 of 200 MB it
    // gives 1.5, capped to 0.99.
    val progress =
        (
            uploadInProgressItem.uploadedSizeInMB.toFloat() /
                maxOf(uploadInProgressItem.totalSizeInMB, 1L)
        ).coerceAtMost(0.99f)

    // Text and bar take the weighted width, and the cancel button keeps its own fixed 40dp at the
    // end.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(brisariaShapes.medium)
                .background(getSurfaceContainerOpacity(MaterialTheme.colorScheme))
                .padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.preSmall,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier =
                Modifier
                    .weight(1f),
            verticalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.upload_in_progress_card_title),
                style = refTypography.bodyLargeBold,
                color = getOnSecondaryFixed(MaterialTheme.colorScheme),
            )

            // The lambda form hands the bar the value already computed above, kept within 0 to
            // 0.99.
            LinearProgressIndicator(
                progress = { progress },
                modifier =
                    Modifier
                        .height(4.dp)
                        .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary,
                trackColor = MaterialTheme.colorScheme.surface,
                strokeCap = StrokeCap.Round,
            )

            // The percentage is the truncated progress: 0.25 shows "25%", and because of the cap
            // the text never goes past "99%". The total is shown as given, even when it is 0.
            Text(
                text =
                    stringResource(
                        R.string.upload_in_progress_card_description,
                        "${(progress * 100).toInt()}%",
                        uploadInProgressItem.totalSizeInMB,
                    ),
                style = refTypography.bodySmall,
                color = getOnSecondaryFixed(MaterialTheme.colorScheme),
            )
        }

        // Calls onCancelClick; the icon sits inside a 40dp touch target with horizontal padding.
        IconButton(
            onClick = onCancelClick,
            modifier =
                Modifier
                    .padding(horizontal = brisariaSpacing.preSmall)
                    .size(40.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.upload_resume_button_icon),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Welcome card shown to new users, with its title, description and capture button.
@Composable
fun NewUserWelcomeCard(
    modifier: Modifier = Modifier,
    onCaptureClicked: () -> Unit,
) {
    Card(
        modifier = modifier,
    ) {
        Column(
            modifier =
                Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(
                        start = brisariaSpacing.small,
                        top = brisariaSpacing.preSmall,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.small,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.welcome_card_new_user_title),
                color = MaterialTheme.colorScheme.primary,
                minLines = 1,
                style = refTypography.bodyLargeBold,
            )

            // One val holds the token, so the text passed into the description and the placeholder
            // argument below are always the same string.
            val placeholder = "PLACEHOLDER"

            // The description is formatted with the token, and the city names from the string
            // array are passed as animatedTexts, alongside that same token as placeholder.
            BrisariaAnimatedText(
                modifier =
                    Modifier.padding(
                        top = brisariaSpacing.XXS,
                        bottom = brisariaSpacing.preSmall,
                    ),
                textStyle = refTypography.bodyMidRegular,
                color = MaterialTheme.colorScheme.primary,
                text = stringResource(R.string.welcome_card_new_user_description, placeholder),
                placeholder = placeholder,
                animatedTexts = stringArrayResource(R.array.welcome_card_new_user_city_array).toList(),
            )

            // The single button has weight 1f, so it fills the row width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
                verticalAlignment = Alignment.Top,
            ) {
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    modifier = Modifier.weight(1f),
                    text = stringResource(R.string.welcome_card_new_user_start_capturing),
                    onClick = onCaptureClicked,
                )
            }
        }
    }
}

// Welcome card for returning users: a title, a description, a learn-more link
// and a close button.
@Composable
fun OldUserWelcomeCard(
    modifier: Modifier = Modifier,
    onLearnAboutClicked: () -> Unit,
    onCloseWelcomeClicked: () -> Unit,
) {
    // Text takes the weighted width and the close icon sits at the end, aligned to the top.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(brisariaShapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerOpacity)
            .padding(vertical = brisariaSpacing.preSmall, horizontal = brisariaSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(brisariaSpacing.xS),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_title),
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                style = refTypography.bodyLargeBold,
            )
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_description),
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                style = refTypography.bodyMidRegular,
            )
            // Underlined text that works as a link; its click modifier is remembered with no key,
            // so it is created once.
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_more_info_link),
                modifier = remember { Modifier.clickable { onLearnAboutClicked() } },
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                textDecoration = TextDecoration.Underline,
                style = refTypography.bodyMidBold,
            )
        }
        // Modifier order matters: the 40dp box is clickable as a whole, then start and bottom
        // padding of 22dp leave an 18dp corner at top-end, which is clipped to a circle with a
        // background, and a further 2dp padding leaves a 14dp icon (18 - 2 * 2).
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_cross_black),
            contentDescription = "Close the Brisaria redesign info card",
            modifier = Modifier
                .size(40.dp)
                .clickable { onCloseWelcomeClicked() }
                .padding(start = 22.dp, bottom = 22.dp)
                .clip(brisariaShapes.circleShape)
                .background(color = MaterialTheme.colorScheme.surfaceVariant)
                .padding(2.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
        )
    }
}

/**
 * Card that asks the user to upload captures that are ready. immediately chooses the title, the
 * description gives the image count and size, and View and Upload now go to the two callbacks.
 */
@Composable
fun UploadReminderCard(
    modifier: Modifier = Modifier,
    capturesToUploadItem: HomepageViewModel.CapturesToUploadItem,
    immediately: Boolean,
    onUploadClick: () -> Unit,
    onViewClick: () -> Unit
) {
    Card(modifier = modifier) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(
                    start = brisariaSpacing.small,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall
                )
        ) {
            // The title changes with immediately; the description and buttons stay the same in
            // both cases.
            Text(
                text = if (immediately) {
                    stringResource(R.string.upload_reminder_card_title_wifi)
                } else {
                    stringResource(R.string.upload_reminder_card_title_ready)
                },
                style = refTypography.bodyLargeBold,
                color = MaterialTheme.colorScheme.onSurface,
                minLines = 1
            )
            // The format takes imagesNumber first and sizeInMb second, so the string resource must
            // use its arguments in that order.
            Text(
                text = stringResource(
                    R.string.upload_reminder_card_descritpion,
                    capturesToUploadItem.imagesNumber,
                    capturesToUploadItem.sizeInMb
                ),
                style = refTypography.bodyMidRegular,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(
                    top = brisariaSpacing.XXS,
                    bottom = brisariaSpacing.preSmall
                ),
                minLines = 1
            )
            // Both buttons have weight 1f, so View and Upload now split the row width equally,
            // with XS between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
                verticalAlignment = Alignment.Top
            ) {
                BrisariaButton(
                    type = BrisariaButtonVisualType.BORDER_PRIMARY_MEDIUM_FIXED,
                    onClick = onViewClick,
                    modifier = Modifier.weight(1f),
                    text = stringResource(R.string.upload_reminder_card_button_view)
                )
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    onClick = onUploadClick,
                    modifier = Modifier.weight(1f),
                    text = stringResource(R.string.upload_reminder_card_button_upload_now)
                )
            }
        }
    }
}
