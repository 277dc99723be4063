/*
 * Shows a swipeable onboarding tutorial with page-indicator dots, a Next/Finish button and a Skip
 * button, and logs a screen view for each page shown. OnboardingScreen owns the pager state and
 * copies its current page into a separate state holder. PagerTutorial draws the pager and dots
 * straight from the pager state. BottomControllers chooses its label and whether Skip is shown
 * from whether that copied page is the last one. Next either animates forward one page or, on the
 * last page, logs tutorial completion and calls finishOnboarding. Skip calls finishOnboarding
 * without logging completion.
 */
package app.brisaria.android.presentation.onboarding

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.onboarding.model.pagesAmount
import com.brisaria.app.R
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(finishOnboarding: () -> Unit) {
    Column(
        Modifier
            .background(color = MaterialTheme.colorScheme.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = brisariaSpacing.small),
    ) {
        val coroutineScope = rememberCoroutineScope()
        // Holds a copy of pagerState.currentPage, written only by the snapshotFlow collector
        // below; onNext and the lastPage flag read this copy, not the pager.
        val currentPageNumber = remember {
            mutableStateOf(0)
        }
        // The page count is supplied as a lambda, so the pager takes pagesAmount from the model
        // each time it asks for the count.
        val pagerState = rememberPagerState(pageCount = { pagesAmount })
        val activity = LocalContext.current.findActivity()

        // Keyed on pagerState, so one collector runs for the life of this pager state and copies
        // each new current page into currentPageNumber.
        LaunchedEffect(pagerState) {
            snapshotFlow { pagerState.currentPage }.collect { page ->
                currentPageNumber.value = page
            }
        }
        // Keyed on the current page, so this effect restarts on every page change and logs one
        // view per page reached. For example, swiping from page 0 to page 1 logs ONBOARDING2. Any
        // index above 2 throws, so this mapping covers exactly three pages.
        LaunchedEffect(pagerState.currentPage) {
            when (pagerState.currentPage) {
                0 -> AnalyticsManager.analytics.trackScreenView(
                    activity,
                    ScreenName.ONBOARDING1,
                )
                1 -> AnalyticsManager.analytics.trackScreenView(
                    activity,
                    ScreenName.ONBOARDING2,
                )
                2 -> AnalyticsManager.analytics.trackScreenView(
                    activity,
                    ScreenName.ONBOARDING3,
                )
                else -> error("We don't have a fourth onboarding page")
            }
        }

        PagerTutorial(
            Modifier
                .weight(1f)
                .fillMaxSize(),
            pagerState,
        )
        // lastPage is true only on index pagesAmount - 1; with three pages that is index 2.
        BottomControllers(
            Modifier.padding(bottom = brisariaSpacing.small),
            currentPageNumber.value == pagesAmount - 1,
            onNext = {
                val currentPage = currentPageNumber.value
                if (currentPage == pagesAmount - 1) {
                    AnalyticsManager.analytics.logTutorialCompleted()
                    finishOnboarding()
                } else {
                    // animateScrollToPage suspends, so it runs in the scope remembered above,
                    // which is cancelled when this screen leaves composition.
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(currentPage + 1)
                    }
                }
            },
            onSkip = finishOnboarding,
        )
    }
}

@Composable
fun PagerTutorial(
    modifier: Modifier,
    pagerState: PagerState,
) {
    Box(modifier) {
        Column(Modifier.align(Alignment.Center)) {
            HorizontalPager(pagerState, pageContent = ComposableSingletonsOnboardingScreen.pageContent)
            Row(
                modifier = Modifier
                    .padding(top = brisariaSpacing.large)
                    .height(25.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one 7dp dot per page. The dot at pagerState.currentPage uses the secondary
                // color and the rest use surfaceVariant.
                repeat(pagesAmount) { iteration ->
                    val color = if (pagerState.currentPage == iteration) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 2.dp)
                            .clip(brisariaShapes.circleShape)
                            .background(color)
                            .size(7.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun BottomControllers(
    modifier: Modifier,
    lastPage: Boolean,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    Column(modifier) {
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
            text = stringResource(
                id = if (lastPage) {
                    R.string.onboarding_finish_button
                } else {
                    R.string.onboarding_next_button
                },
            ),
            onClick = onNext,
        )
        // Skip is hidden on the last page and animates back in if the user swipes back to an
        // earlier page.
        AnimatedVisibility(
            visible = !lastPage,
        ) {
            BrisariaButton(
                type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
                modifier = Modifier.padding(top = brisariaSpacing.XS),
                text = stringResource(
                    id = R.string.onboarding_skip_button,
                ),
                onClick = onSkip,
            )
        }
    }
}
