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

private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
@Composable
fun HomepageScreen(
    modifier: Modifier,
    onNavigateToLeaderboard: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToProfile: (userId: String, userName: String) -> Unit,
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
    // This wraps onShowSnackbar into a message-only call with no action. It is remembered per
    // onShowSnackbar so the same lambda is reused across recompositions.
    val showSnackbar: (String) -> Unit = remember(onShowSnackbar) {
        { message -> onShowSnackbar(message, null, null) }
    }

    val uiState = homepageViewModel.uiState.collectAsStateWithLifecycle().value
    val highlightFilter = remember { HighlightCaptureFilter.UserFilter(uiState.userId) }
    val lazyListState = rememberLazyListState()
    val backgroundGradient =
        Brush.horizontalGradient(MaterialTheme.colorScheme.getSecondaryGradientFixed())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // onUiVisible and onUiHidden are paired, so each entry into composition is matched by one
    // hidden call when this screen leaves it.
    DisposableEffect(Unit) {
        homepageViewModel.onUiVisible()
        onDispose { homepageViewModel.onUiHidden() }
    }
    // Reset rotation back to portrait
    LaunchedEffect(true) {
        // This forces portrait each time the screen enters composition.
        context.findActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // Load more items when scrolling to the end and still if there isn't any "Loading" item
    LaunchedEffect(lazyListState.canScrollForward) {
        // This fires on the first composition and every time canScrollForward flips. A page is
        // requested only at the end of the list, and only when no Loading item is present, so a
        // page already being fetched is not requested a second time.
        if (!lazyListState.canScrollForward && !uiState.remoteCaptures.contains(
                CapturesListItem.Loading,
            )
        ) {
            homepageViewModel.loadMoreCaptures()
        }
    }

    // stringResource is composable and cannot be called inside LaunchedEffect, so all snackbar
    // texts are resolved here during composition.
    val emailUpdatedString = stringResource(R.string.email_verified_notification)
    val emailVerificationStatusFailedString =
        stringResource(R.string.registration_confirm_email_failed_message)
    LaunchedEffect(uiState.emailConfirmation) {
        when (uiState.emailConfirmation) {
            IntentStatus.SUCCESS -> {
                onShowSnackbar(
                    emailUpdatedString,
                    null,
                ) {
                    // Reset is passed as the snackbar action callback, not called directly, so
                    // SUCCESS stays in the state until that callback runs.
                    homepageViewModel.resetEmailConfirmation()
                }
            }

            // Unlike SUCCESS, FAILURE is cleared right after the snackbar is shown.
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
    LaunchedEffect(uiState.userEmailUpdated) {
        when (uiState.userEmailUpdated) {
            IntentStatus.SUCCESS -> {
                onShowSnackbar(
                    emailUpdatedString,
                    viewProfileString,
                ) {
                    // The "view profile" action does nothing when userId is null.
                    uiState.userId?.let { userId ->
                        onNavigateToProfile(userId, uiState.userName)
                    }
                }
            }

            IntentStatus.FAILURE -> {
                showSnackbar(failedToUpdateEmailString)
            }

            IntentStatus.NONE -> {} // Do nothing
        }
        // This runs after every value, including NONE, so each SUCCESS or FAILURE shows exactly
        // one snackbar and is then cleared.
        homepageViewModel.resetEmailVerificationStatus()
    }

    // isRefreshing drives both this state and the indicator below, so the spinner stays until the
    // view model clears it.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = uiState.isRefreshing,
        onRefresh = {
            homepageViewModel.refresh()
        },
    )

    // Reacts to scrolling and saves information if the header must be collapsed or not
    var isHeaderCollapsed by remember { mutableStateOf(false) }
    LaunchedEffect(lazyListState) {
        // The header is collapsed while the list can still scroll forward and expands once the end
        // of the list is reached. collectLatest keeps only the newest value, so quick scroll
        // changes never leave it on an older state.
        snapshotFlow { lazyListState.canScrollForward }.collectLatest { canScrollForward ->
            isHeaderCollapsed = canScrollForward
        }
    }
    val onCaptureClicked: (Capture) -> Unit =
        remember(onNavigateToCapture) {
            { capture ->
                if (capture.state == CaptureState.FAILED_IN_PROCESSING) {
                    scope.launch {
                        showSnackbar(capture.captureFailedMessage(context))
                    }
                } else {
                    onNavigateToCapture(uiState.userName, capture)
                }
            }
        }
    // This is keyed on previewedCapture, so the lambda is rebuilt whenever a different capture is
    // previewed.
    val onPreviewedCaptureClicked: () -> Unit = remember(
        uiState.previewedCapture,
        onNavigateToMap,
    ) {
        {
            // This does nothing when no capture is previewed. A capture without a location falls
            // back to LatLng(0, 0).
            uiState.previewedCapture?.let { capture ->
                onNavigateToMap.invoke(
                    uiState.userId,
                    uiState.userName,
                    capture.location ?: LatLng(0.0f, 0.0f),
                )
            }
        }
    }
    val captureDeletedMessage = stringResource(R.string.capture_deleted_message)
    val onDeleteCapture: (
        captureToDelete: CaptureSequence,
        deletedCallback: () -> Unit,
        notDeletedCallback: () -> Unit,
    ) -> Unit =
        remember(deleteCaptureDialogViewModel) {
            { captureToDelete, deletedCallback, notDeletedCallback ->
                deleteCaptureDialogViewModel.show(
                    captureSequence = captureToDelete,
                    confirmAction = {
                        showSnackbar(captureDeletedMessage)
                        deletedCallback()
                    },
                    notDeletedAction = notDeletedCallback,
                )
            }
        }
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
                // Expanded, the avatar row is 10 + 44 + 10 = 64dp tall. Collapsed, it shrinks to
                // preSmall + 32 + XXS, and animateContentSize smooths the size jump.
                val imageSize = if (isHeaderCollapsed) 32.dp else 44.dp
                // This same modifier is reused for the fallback icon, so the placeholder gets the
                // same size, circular clip and profile click as the loaded avatar.
                val imageModifier = Modifier
                    .padding(top = animatedTopPadding, bottom = animatedBottomPadding)
                    .animateContentSize()
                    .size(imageSize)
                    .clip(brisariaShapes.circleShape)
                    .clickable(
                        onClick = {
                            navigateToProfile(
                                uiState,
                                onNavigateToProfile,
                                onNavigateToSettings,
                                guestDialogViewModel,
                            )
                        },
                    )
                val contentDescription = "Profile"
                RemoteImage(
                    imageUrl = uiState.userAvatarUrl,
                    imageDescription = contentDescription,
                    modifier = imageModifier,
                    contentScale = ContentScale.Crop,
                ) {
                    Image(
                        imageVector = Icons.Filled.AccountCircle,
                        contentDescription = contentDescription,
                        modifier = imageModifier,
                    )
                }

                // The user name shows only while expanded.
                AnimatedVisibility(visible = !isHeaderCollapsed) {
                    UserName(
                        uiState = uiState,
                        onNavigateToProfile = onNavigateToProfile,
                    )
                }

                // The weighted spacer pushes the banner and leaderboard button to the end of the
                // row.
                Spacer(modifier = Modifier.weight(1f))

                uiState.capturesToUploadItem?.let {
                    // The upload banner shows only when the header is collapsed and there are
                    // captures to upload.
                    AnimatedVisibility(visible = isHeaderCollapsed) {
                        UploadBanner(
                            uiState = uiState,
                            homepageViewModel = homepageViewModel,
                            automaticUploadDialogViewModel = automaticUploadDialogViewModel,
                            guestDialogViewModel = guestDialogViewModel,
                        )
                    }
                }

                // Modifier order matters here. Clip and background come before size so the 36dp
                // circle is filled. Padding comes after clickable so the whole 36dp stays
                // tappable, while the icon draws at 36 - 2 × 9 = 18dp.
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

            // Upload progress in the top bar appears only while the header is collapsed.
            uiState.uploadInProgressItem?.let { uploadInProgressItem ->
                AnimatedVisibility(visible = isHeaderCollapsed) {
                    UploadProgress(progress = uploadInProgressItem)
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
                // The lazy list state is passed only to the FULL layout, so load-more and header
                // collapsing depend on that list.
                when (uiState.homepageViewMode) {
                    HomepageViewMode.FULL -> {
                        StandardHomepage(
                            uiState = uiState,
                            highlightFilter = highlightFilter,
                            backgroundGradient = backgroundGradient,
                            imageLoader = homepageViewModel.imageLoader,
                            exoPlayerProvider = homepageViewModel.exoPlayerProvider,
                            enableAutoPlay = homepageViewModel.enableAutoPlay,
                            lazyListState = lazyListState,
                            modifier = Modifier,
                            onNavigateToCamera = onNavigateToCamera,
                            onNavigateToLocalCapturesUpload = onNavigateToLocalCapturesUpload,
                            onNavigateToCommunity = onNavigateToCommunity,
                            onNavigateToCommunityCard = onNavigateToCommunityCard,
                            automaticUploadDialogViewModel = automaticUploadDialogViewModel,
                            guestDialogViewModel = guestDialogViewModel,
                            onCaptureClicked = onCaptureClicked,
                            onPreviewedCaptureClick = onPreviewedCaptureClicked,
                            onCapturePreviewStarted = {
                                homepageViewModel.previewedCapturesIds.add(it)
                            },
                            dismissTooltip = homepageViewModel::dismissTooltip,
                            onDeleteCapture = onDeleteCapture,
                        )
                    }

                    HomepageViewMode.NO_CAPTURES -> {
                        NoCapturesHomepage(
                            canUserCapture = uiState.canUserCapture,
                            showUploadBanner = uiState.capturesToUploadItem != null,
                            popularFeedCard = uiState.popularFeedCard,
                            localCapturesCount = uiState.localCaptureCount,
                            firstOpenDate = uiState.firstOpenDate,
                            useParticlesBackground = uiState.isDarkTheme,
                            newsCardsUnseen = uiState.newsCardsUnseen,
                            currentCampaigns = uiState.currentCampaigns,
                            dismissedCampaigns = uiState.dismissedCampaigns,
                            modifier = Modifier,
                            onNavigateToLearnMore = onNavigateToLearnMore,
                            onNavigateToLocalCapturesUpload = onNavigateToLocalCapturesUpload,
                            onNavigateToCommunity = onNavigateToCommunity,
                            onNavigateToCommunityCard = onNavigateToCommunityCard,
                            onNavigateToCamera = onNavigateToCamera,
                            onDismissTooltip = homepageViewModel::dismissTooltip,
                            onCampaignDismiss = { homepageViewModel.dismissCampaign(it) },
                        )
                    }
                }
            }
            // The indicator is placed after the content inside the Box so it draws on top of the
            // list.
            PullRefreshIndicator(
                refreshing = uiState.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    })
}
