/*
 * Renders a leaderboard screen made of a toolbar, a search bar, a tab row of periods and a
 * horizontal pager with one ranked list per period, with a full-screen search overlay drawn on
 * top. All data comes from LeaderboardViewModel's uiState: the tabs and the pager's page count
 * both follow uiState.leaderboardTabs, and each page looks up its leaders in uiState.leaderboard
 * by its tab's period. A tab click scrolls the pager, and the pager's current page in turn drives
 * the selected tab, the indicator and the label colours. Search queries and picked results go back
 * to the view model, whose searchResults feed the overlay. Rows are drawn by UserRankItem, and
 * empty pages and empty searches by LeaderboardNoResults.
 */
package app.brisaria.android.presentation.leaderboard

import androidx.annotation.StringRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaSearchBar
import app.brisaria.android.common.design.components.BrisariaSearchFullScreen
import app.brisaria.android.common.design.components.BrisariaSearchItem
import app.brisaria.android.common.design.components.rememberBrisariaSearchBarState
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.colors.secondaryFixed
import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.domain.model.leaderboard.Leader
import app.brisaria.android.domain.model.leaderboard.Period
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.common.stats.StatsUtils
import com.brisaria.app.R
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun LeaderboardScreen(
    modifier: Modifier = Modifier,
    onUserClick: (String) -> Unit,
    onBackClick: () -> Unit,
    viewModel: LeaderboardViewModel
) {

    // Collecting with the lifecycle pauses collection while the screen is below the started state.
    // Reading .value here recomposes the whole screen on each new state.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle().value
    // The page count is read from the tab list, so pages and tabs stay equal in number. The
    // indicator and the per-page lookup below both index by page and depend on this.
    val pagerState = rememberPagerState { uiState.leaderboardTabs.size }
    val coroutineScope = rememberCoroutineScope()
    val isSearchFullScreenState = remember { mutableStateOf(false) }
    // One state object is passed to both the inline search bar and the full-screen overlay, which
    // is what links the two.
    val searchBarState = rememberBrisariaSearchBarState()

    // Only the start, top and end insets of the scaffold padding are applied to the content
    // column, so the bottom padding is not applied.
    Scaffold(
        topBar = {
            if (!isSearchFullScreenState.value) {
                // When uiState.displayRegion is null, the subtitle falls back to the global label.
                BrisariaToolbar(
                    modifier = Modifier.statusBarsPadding(),
                    title = stringResource(R.string.leaderboard_label),
                    subtitle = uiState.displayRegion
                        ?: stringResource(R.string.leaderboard_region_images_globally),
                    onBackClick = onBackClick,
                )
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(
                    start = paddingValues.calculateStartPadding(LocalLayoutDirection.current),
                    top = paddingValues.calculateTopPadding(),
                    end = paddingValues.calculateEndPadding(LocalLayoutDirection.current)
                )
                .then(modifier)
                .background(MaterialTheme.colorScheme.surface)
        ) {
            BrisariaSearchBar(
                searchBarState = searchBarState,
                placeholder = stringResource(R.string.leaderboard_search_placeholder),
            )
            // The selected index comes from pagerState.currentPage, so a swipe moves the highlight
            // just as a tab click does. The indicator reads tabPositions at the current page,
            // which is in range while the tab count equals the page count.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                indicator = { tabPositions ->
                    TabRowDefaults.PrimaryIndicator(
                        modifier = getTabIndicatorOffset(tabPositions[pagerState.currentPage]),
                        height = 3.dp,
                        color = MaterialTheme.colorScheme.primary
                    )
                },
                tabs = {
                    uiState.leaderboardTabs.forEachIndexed { index, item ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = {
                                coroutineScope.launch {
                                    // animateScrollToPage suspends, so it runs in the
                                    // composition-bound scope, which is cancelled when the screen
                                    // leaves composition.
                                    pagerState.animateScrollToPage(index)
                                }
                            },
                            text = {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    // The tab for the current page draws its label in primary, and
                                    // every other tab draws it in onSurface.
                                    Text(
                                        text = stringResource(item.getNameStringRes()),
                                        color = if (pagerState.currentPage == index)
                                            MaterialTheme.colorScheme.primary else
                                            MaterialTheme.colorScheme.onSurface,
                                        style = refTypography.bodyLargeRegular
                                    )
                                }
                            }
                        )
                    }
                }
            )
            // Each page keeps its own remembered list state, so scroll position is held per period
            // while that page stays composed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.background(MaterialTheme.colorScheme.surface)
            ) { index ->
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            MaterialTheme.colorScheme.surface
                        ),
                    state = listState
                ) {
                    // The page index picks the period of its tab. A period missing from the
                    // leaderboard becomes an empty list and shows the no-results view instead of
                    // rows.
                    val leaders = uiState.leaderboard[uiState.leaderboardTabs[index]] ?: emptyList()
                    // The empty case is a single item, so the no-results view fills the page's
                    // list on its own.
                    if (leaders.isEmpty()) {
                        item {
                            LeaderboardNoResults()
                        }
                    } else {
                        // Rows are keyed by leader.name, and Compose lazy lists require unique
                        // keys, so names must be unique within one period. The index is
                        // zero-based: index 0 is shown as "#1" and is the only highlighted row,
                        // and index 4 is shown as "#5".
                        itemsIndexed(
                            items = leaders,
                            key = { _, leader -> leader.name }
                        ) { rank, leader ->
                            UserRankItem(
                                user = leader,
                                rank = rank + 1,
                                onUserClick = onUserClick,
                                isHighlighted = rank == 0
                            )
                        }
                    }
                }

            }

        }
    }

    // Drawn after the Scaffold, so the overlay stacks above it. A null searchResults gives null
    // items. Each result is wrapped with its name as the label and itself as the value, which
    // selectSearchResult later receives. Both callbacks are remembered per view model, so they
    // keep their identity across recompositions.
    BrisariaSearchFullScreen(
        searchBarState = searchBarState,
        searchItems = uiState.searchResults?.map { BrisariaSearchItem(it.name, it) },
        placeholder = stringResource(R.string.explorer_addresses_search_placeholder),
        onSearch = remember(viewModel) {
            { query -> viewModel.search(query) }
        },
        onResultSelected = remember(viewModel) {
            { item -> viewModel.selectSearchResult(item.value) }
        },
        noResultsView = {
            LeaderboardNoResults()
        },
    )

}

/**
 * Draws one leaderboard row with the rank, the avatar, the name and the formatted count. A click
 * reports the leader's name through onUserClick.
 */
@Composable
fun UserRankItem(modifier: Modifier = Modifier, user: Leader, rank: Int, isHighlighted: Boolean = false, onUserClick: (String) -> Unit) {
    // The click lambda is rebuilt only when the callback or the leader changes, so the clickable
    // is not handed a new lambda on every recomposition.
    val onClick = remember(onUserClick, user) {
        { onUserClick(user.name) }
    }
    // clickable and background come before the caller's modifier and the vertical padding, so both
    // the click area and the highlight colour cover the padded space.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .clickable(onClick = onClick)
            .background(if (isHighlighted) MaterialTheme.colorScheme.secondaryFixed else MaterialTheme.colorScheme.surface)
            .then(modifier)
            .padding(vertical = brisariaSpacing.xS)
    ) {
        // A fixed 84dp block holds the rank and the avatar, so names start at the same x position
        // whatever the number of rank digits.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .padding(horizontal = brisariaSpacing.small)
                .width(84.dp)
        ) {
            Text(
                text = "#$rank",
                color = if (isHighlighted) MaterialTheme.colorScheme.onSecondaryFixed else MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyMidRegular
            )
            // The weighted spacer takes the block's free width and pushes the avatar to the
            // block's end.
            Spacer(modifier = modifier.weight(1f))
            // One modifier is shared by the remote image and its fallback, so both get the same
            // 56dp circular clip.
            val imageModifier = Modifier
                .size(56.dp)
                .clip(brisariaShapes.circleShape)
            // errorContent supplies the bundled empty-avatar drawable, fitted rather than cropped,
            // inside the same circle.
            RemoteImage(
                imageUrl = user.profile,
                modifier = imageModifier,
                contentDescription = "User image",
                contentScale = ContentScale.Crop,
                errorContent = {
                    Image(
                        painter = painterResource(id = R.drawable.ic_empty_avatar),
                        contentDescription = "User image",
                        contentScale = ContentScale.Fit,
                        modifier = imageModifier
                    )
                }
            )
        }
        // The text column is centred vertically against the top-aligned row, so the name and count
        // line up with the avatar's middle.
        Column(
            Modifier
                .align(Alignment.CenterVertically)
                .padding(end = brisariaSpacing.small)
        ) {
            Text(
                text = user.name,
                color = if (isHighlighted) MaterialTheme.colorScheme.onSecondaryFixed else MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyLargeRegular
            )
            // The integer count is widened to Double because StatsUtils.toKiloMilString is an
            // extension on Double, called here inside with(StatsUtils).
            Text(
                text = with(StatsUtils) { user.count.toDouble().toKiloMilString(cutPrefixlessOnSeparator = true) },
                color = if (isHighlighted) MaterialTheme.colorScheme.onSecondaryFixed else MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.bodyMidRegular
            )
        }
    }
}

/**
 * Shared by empty leaderboard pages and by empty search results in the overlay, so changing it
 * changes both places.
 */
@Composable
fun LeaderboardNoResults() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(brisariaSpacing.large)
            .padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The headline reuses the explorer search's no-results string, while the description below
        // is specific to the leaderboard.
        Text(
            text = stringResource(R.string.explorer_addresses_search_no_results_info),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.titleLargeBold
        )

        Text(
            text = stringResource(R.string.leaderboard_tab_no_result_description),
            modifier = Modifier.padding(top = brisariaSpacing.preSmall),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = refTypography.bodyLargeRegular,
            textAlign = TextAlign.Center
        )
    }
}

// Places the indicator under the given tab, shifted by a fraction of the tab width.
private fun getTabIndicatorOffset(
    currentTabPosition: TabPosition,
    indicatorOffsetPercent: Float = 0f
): Modifier = Modifier
    .fillMaxWidth()
    .wrapContentSize(Alignment.BottomStart)
    .offset(x = currentTabPosition.left + (currentTabPosition.width * indicatorOffsetPercent))
    .width(currentTabPosition.width)

/**
 * Maps each period to its tab label. The when has no else branch, so adding a Period value stops
 * this from compiling until a label is mapped.
 */
@StringRes
private fun Period.getNameStringRes(): Int {
    return when (this) {
        Period.WEEK -> R.string.leaderboard_tab_week
        Period.MONTH -> R.string.leaderboard_tab_month
        Period.ALL_TIME -> R.string.leaderboard_tab_all_time
    }
}
