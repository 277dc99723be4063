/*
 * Renders one page of a leaderboard pager from a shared UI state. The pager calls invoke with the
 * page index. While the state reports loading, it draws a column of placeholder rectangles.
 * Otherwise it builds the list content with that index as the period and hands it to a LazyColumn.
 * The same state and click callback serve every page, so pages differ only by index.
 */
package app.brisaria.android.presentation.leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.components.BrisariaLoadingRectangle
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

internal class LeaderboardPageContent(
    private val uiState: LeaderboardViewModel.LeaderboardUiState,
    private val onUserClick: (String) -> Unit,
) {
    @Composable
    operator fun PagerScope.invoke(index: Int) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            if (uiState.isLoading) {
                // Fixed number of placeholder rows shown while the leaderboard loads
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A plain Column composes all fifty placeholders at once and does not scroll.
                    for (index in 0 until 50) {
                        BrisariaLoadingRectangle(
                            modifier = Modifier.padding(
                                horizontal = brisariaSpacing.small,
                                vertical = brisariaSpacing.XS,
                            ),
                            height = 56.dp,
                            cornerRadius = 12.dp
                        )
                    }
                }
            } else {
                // Navigation bar insets become the list's content padding, so the last rows can
                // scroll clear of the system bar.
                val windowInsets = WindowInsets.navigationBars.asPaddingValues()
                // Keyed on all three inputs, the list content is rebuilt only when the state, the
                // page index or the callback identity changes between recompositions.
                val itemContent = remember(uiState, index, onUserClick) {
                    LeaderboardItemsLazyContent(
                        uiState = uiState,
                        period = index,
                        onUserClick = onUserClick,
                    )
                }

                LazyColumn(
                    contentPadding = windowInsets,
                    userScrollEnabled = true,
                    content = itemContent
                )
            }
        }
    }
}
