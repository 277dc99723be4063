/*
 * Builds the profile screen: it collects the profile view model's state, wraps it in a toolbar
 * scaffold, and hands the captures list to a lazy column with pull-to-refresh. The state is read
 * once per composition and drives the paging effect, the refresh indicator and the list together.
 * Scrolling to the end asks the view model for the next page, and pulling down asks it to refresh.
 * The file also holds the header pieces (avatar, name, member date, bio, stat cards), which show
 * fixed-size skeletons while loading, and a mapping from capture error codes to user-facing
 * messages.
 */
package app.brisaria.android.presentation.profile

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.common.design.components.BrisariaLoadingCircle
import app.brisaria.android.common.design.components.BrisariaLoadingRectangle
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.common.compose.disableSplitMotionEvents
import app.brisaria.android.presentation.common.stats.DistanceUserStat
import app.brisaria.android.presentation.common.stats.PhotosUserStat
import app.brisaria.android.presentation.common.stats.toQuantifiedIntRes
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialog
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.formatDate
import com.brisaria.app.R
import java.util.Locale

private const val MAP_FILTER_ID_LOCAL_CAPTURES = "local_captures"

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToCamera: () -> Unit,
    onBackPressed: () -> Unit,
    onNavigateToCapture: (String, Capture) -> Unit,
    onNavigateToMap: (String, String, Capture) -> Unit,
    onShowSnackBar: (String) -> Unit,
    viewModel: ProfileViewModel,
    deleteCaptureDialogViewModel: DeleteCaptureDialogViewModel,
) {
    // Reading `.value` here makes the whole screen recompose on each new state, and collection
    // pauses while the lifecycle is below STARTED.
    val profileState = viewModel.uiState.collectAsStateWithLifecycle().value
    val scrollState = rememberLazyListState()
    val context = LocalContext.current

    // Load the next page once the list can no longer scroll forward.
    LaunchedEffect(
        key1 = scrollState.canScrollForward,
        block = {
            if (!scrollState.canScrollForward &&
                profileState.captures.none { it is CapturesListItem.Loading }
            ) {
                // The effect restarts only when `canScrollForward` flips, so it fires once on
                // reaching the end. The check for a `Loading` item keeps it from requesting
                // another page while one is already pending. A list too short to scroll also reads
                // as not scrollable forward, so it requests a page on first composition.
                viewModel.loadMoreCaptures()
            }
        },
    )

    // The same state object is shared with the `PullRefreshIndicator` below. Its spinner follows
    // `isRefreshing` from the view model rather than local state, so it stops only when the view
    // model reports the refresh is done.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = profileState.isRefreshing,
        onRefresh = {
            viewModel.refresh()
        },
    )

    // The toolbar gets a raised z-index so it draws above the list content, and
    // `statusBarsPadding` keeps it below the status bar. `ToolbarActions` returns a function that
    // is applied to the toolbar's action scope through `(this)`.
    Scaffold(
        topBar = {
            BrisariaToolbar(
                modifier = Modifier
                    .zIndex(brisariaDrawingOrder.card1)
                    .statusBarsPadding(),
                title = "",
                contentColor = MaterialTheme.colorScheme.surfaceVariant,
                actions = {
                    ToolbarActions(
                        uiState = profileState,
                        onNavigateToEditProfile = {
                            onNavigateToEditProfile.invoke()
                        },
                        onNavigateToSettings = {
                            onNavigateToSettings.invoke()
                        },
                    )(this)
                },
                backButtonType = BrisariaToolbarBackButtonType.BACK_ARROW,
                onBackClick = {
                    onBackPressed.invoke()
                },
            )
        },
        content = { paddingValues ->
            val captureDeletedMessage = stringResource(R.string.capture_deleted_message)

            DeleteCaptureDialog(viewModel = deleteCaptureDialogViewModel)

            Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .fillMaxHeight()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                    )
                    .padding(
                        start = paddingValues.calculateStartPadding(LocalLayoutDirection.current),
                        top = paddingValues.calculateTopPadding(),
                        end = paddingValues.calculateEndPadding(LocalLayoutDirection.current),
                        bottom = 0.dp,
                    ),
            ) {
                // The Box drops the scaffold's bottom padding, so the list extends under the
                // navigation bar. The navigation-bar inset is then applied as content padding
                // instead, which lets the last items scroll clear of the bar while the background
                // still fills behind it.
                val bottomPadding = WindowInsets
                    .navigationBars
                    .asPaddingValues()

                // `ProfileCapturesListContent` returns a function that is invoked on the list
                // scope via `(this)` to emit the items. The shared `scrollState` is what the
                // paging effect above observes.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxHeight()
                        .disableSplitMotionEvents(),
                    state = scrollState,
                    contentPadding = bottomPadding,
                    userScrollEnabled = true,
                    content = {
                        ProfileCapturesListContent(
                            uiState = profileState,
                            onNavigateToCamera = onNavigateToCamera,
                            onNavigateToMap = onNavigateToMap,
                            onShowSnackBar = onShowSnackBar,
                            context = context,
                            onNavigateToCapture = onNavigateToCapture,
                            deleteCaptureDialogViewModel = deleteCaptureDialogViewModel,
                            captureDeletedMessage = captureDeletedMessage,
                        )(this)
                    },
                )
                // Declared after the list inside the Box, so it draws on top of the items, pinned
                // to the top center.
                PullRefreshIndicator(
                    refreshing = profileState.isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        },
    )
}

/**
 * Renders the profile header: a 44dp circular avatar beside the name and member date, with an
 * optional bio underneath. When `isLoading` is true, every text part is replaced by fixed-size
 * skeleton rectangles so the layout keeps roughly the same footprint.
 */
@Composable
fun UserInfo(
    modifier: Modifier = Modifier,
    username: String,
    userAvatarUrl: String?,
    date: Long?,
    bio: String? = null,
    isLoading: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .padding(end = brisariaSpacing.xs),
            ) {
                // `errorContent` decides what shows when no image is displayed. The empty-avatar
                // drawable appears only when the URL is null or empty and loading has finished. In
                // every other case, including a non-empty URL, a 44dp loading circle is shown.
                RemoteImage(
                    imageUrl = userAvatarUrl,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(brisariaShapes.circleShape),
                    contentScale = ContentScale.Crop,
                    contentDescription = "User image",
                    errorContent = {
                        if (userAvatarUrl.isNullOrEmpty() && !isLoading) {
                            Image(
                                painter = painterResource(R.drawable.ic_empty_avatar),
                                contentDescription = "User image",
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(brisariaShapes.circleShape),
                            )
                        } else {
                            BrisariaLoadingCircle(
                                size = 44.dp,
                            )
                        }
                    },
                )
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The two skeleton bars stand in for the name and date lines. Their widths are
                // fixed, not derived from the real text.
                if (isLoading) {
                    BrisariaLoadingRectangle(
                        width = 118.dp,
                    )
                    BrisariaLoadingRectangle(
                        modifier = Modifier
                            .padding(top = brisariaSpacing.xs),
                        height = 11.dp,
                        width = 116.dp,
                    )
                } else {
                    Text(
                        modifier = Modifier,
                        text = username,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = refTypography.bodyLargeMedium,
                    )
                    // The date line is omitted entirely when `date` is null. The value is
                    // multiplied by 1000 before `formatDate`, so a seconds timestamp such as
                    // 1700000000 is passed as 1700000000000 milliseconds.
                    date?.let {
                        Text(
                            modifier = Modifier
                                .padding(top = brisariaSpacing.xxs),
                            text = stringResource(
                                id = R.string.profile_member_since,
                                formatDate(it * 1000),
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = refTypography.captionRegular,
                        )
                    }
                }
            }
        }

        // Three 12dp bars stand in for the bio while loading. They are shown even if the loaded
        // profile turns out to have no bio.
        if (isLoading) {
            BrisariaLoadingRectangle(
                modifier = Modifier
                    .padding(top = brisariaSpacing.xs),
                height = 12.dp,
            )
            BrisariaLoadingRectangle(
                modifier = Modifier
                    .padding(top = brisariaSpacing.xxs),
                height = 12.dp,
            )
            BrisariaLoadingRectangle(
                modifier = Modifier
                    .padding(top = brisariaSpacing.xxs),
                height = 12.dp,
                width = 113.dp,
            )
        } else {
            // A bio that is null, empty or only whitespace adds no row at all. Longer bios are cut
            // to five lines with an ellipsis.
            bio?.let {
                if (it.isNotBlank()) {
                    Text(
                        modifier = Modifier
                            .padding(top = brisariaSpacing.xs)
                            .fillMaxWidth(),
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5,
                        style = refTypography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Lays out two stat cards side by side, photo count and distance, each with weight 1 so they share
 * the row width equally. Both cards receive the same `onClick` and loading flag.
 */
@Composable
fun UserStatistics(
    modifier: Modifier = Modifier,
    imageCount: Int,
    distance: Double,
    onClick: (() -> Unit)? = null,
    isLoading: Boolean = false,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        UserStatisticsCard(
            modifier = Modifier
                .weight(1f),
            icon = R.drawable.ic_image_statistics,
            textLine1 = PhotosUserStat(imageCount).prettify(),
            textLine2 = stringResource(R.string.profile_images),
            onClick = onClick,
            isLoading = isLoading,
        )
        // `DistanceUserStat` is built with the device's default locale, and its `measurementUnit`
        // picks the label for the second line.
        val distanceUserStat = DistanceUserStat(
            distance,
            Locale.getDefault(),
        )

        // Meter and foot labels are plurals. Their count is `rawValue` truncated to Long and
        // passed through `toQuantifiedIntRes`, so 1.9 becomes 1 before quantifying. Kilometer and
        // mile use a single fixed string with no plural form.
        val textLine2 = when (distanceUserStat.measurementUnit) {
            DistanceUserStat.Companion.MeasurementUnit.METER -> {
                pluralStringResource(
                    id = R.plurals.profile_distance_m,
                    count = distanceUserStat.rawValue.toLong().toQuantifiedIntRes(),
                )
            }

            DistanceUserStat.Companion.MeasurementUnit.KILOMETER -> {
                stringResource(id = R.string.profile_distance_km)
            }

            DistanceUserStat.Companion.MeasurementUnit.FOOT -> {
                pluralStringResource(
                    id = R.plurals.profile_distance_ft,
                    count = distanceUserStat.rawValue.toLong().toQuantifiedIntRes(),
                )
            }

            DistanceUserStat.Companion.MeasurementUnit.MILE -> {
                stringResource(id = R.string.profile_distance_mi)
            }
        }
        UserStatisticsCard(
            modifier = Modifier
                .weight(1f),
            icon = R.drawable.ic_distance_statistics,
            textLine1 = distanceUserStat.prettify(),
            textLine2 = textLine2,
            onClick = onClick,
            isLoading = isLoading,
        )
    }
}

/**
 * Draws one stat card: a tinted 24dp icon, then either two lines of text or two skeleton bars when
 * `isLoading` is true. The disabled colors match the enabled ones, so the card looks the same in
 * either state.
 */
@Composable
fun UserStatisticsCard(
    modifier: Modifier = Modifier,
    icon: Int,
    textLine1: String,
    textLine2: String,
    onClick: (() -> Unit)? = null,
    isLoading: Boolean = false,
) {
    Card(
        modifier = modifier,
        shape = brisariaShapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            disabledContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        // `clickable` is added only when `onClick` is non-null, and it comes before `fillMaxSize`
        // and `padding`. That makes the whole card area, padding included, the touch and ripple
        // target. With a null callback, the plain `Modifier` leaves the card non-interactive.
        Row(
            modifier = (
                onClick?.let {
                    Modifier.clickable(onClick = onClick)
                } ?: Modifier
            )
                .fillMaxSize()
                .padding(
                    horizontal = brisariaSpacing.xs,
                    vertical = brisariaSpacing.small,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The two text lines are joined as-is to form the icon's content description.
            Image(
                painter = painterResource(icon),
                contentDescription = textLine1 + textLine2,
                modifier = Modifier
                    .size(24.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
            )
            // The skeleton bar sizes (43×16dp and 37×12dp) are fixed and do not depend on the text
            // they replace.
            if (isLoading) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = brisariaSpacing.xs),
                    verticalArrangement = Arrangement.spacedBy(brisariaSpacing.xs),
                ) {
                    BrisariaLoadingRectangle(
                        height = 16.dp,
                        width = 43.dp,
                    )
                    BrisariaLoadingRectangle(
                        height = 12.dp,
                        width = 37.dp,
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .padding(horizontal = brisariaSpacing.xs),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = textLine1,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = refTypography.bodyLargeMedium,
                    )
                    Text(
                        text = textLine2,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = refTypography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Resolves a capture error code to a localized message through the given `Context`, not through
 * Compose resources, so it can be called outside a composable. `INVALID_CAPTURE_TIME` shares the
 * GPS-data message. Any code not listed falls through `else` to the generic re-upload message.
 */
internal fun getFailedCaptureMessage(
    context: Context,
    errorCode: Capture.Companion.ErrorCode,
) = context.getString(
    when (errorCode) {
        Capture.Companion.ErrorCode.RESTRICTED_AREA -> R.string.failed_capture_restricted_area
        Capture.Companion.ErrorCode.INVALID_GPS_DATA -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.CORRUPT_IMAGE_DATA -> R.string.failed_capture_corupt_image_data
        Capture.Companion.ErrorCode.INVALID_CAPTURE_TIME -> R.string.failed_capture_invalid_gps_data
        Capture.Companion.ErrorCode.IMAGE_RESOLUTION_EXCEEDS_LIMIT ->
            R.string.failed_capture_image_resolution_exceeds_limits

        Capture.Companion.ErrorCode.NO_FRAMES_IN_BLACKVUE -> R.string.failed_capture_no_frames_in_balckvue
        Capture.Companion.ErrorCode.CAPTURE_TIME_IN_FUTURE -> R.string.failed_capture_time_in_future
        else -> R.string.failed_capture_generic_reupload
    },
)
