/*
 * Shows a full-screen list of theme choices under a back toolbar, taking both the list and the
 * current choice from the view model's uiState. Each row checks its radio by comparing its theme
 * with selectedTheme, and a tap goes back through selectTheme, so the new selection reaches the
 * list only as a new uiState that recomposes it.
 */
package app.brisaria.android.presentation.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.list.items.RadioListItem
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.domain.controller.theme.BrisariaTheme

import com.brisaria.app.R

/**
 * Screen that displays all available theme options and allows the user to select one.
 */
@Composable
fun ThemeSelectionScreen(
    themeSelectionViewModel: ThemeSelectionViewModel,
    onNavigateBack: () -> Unit
) {
    // The surface colour fills the whole screen, while the status and navigation bar padding keeps
    // the toolbar and the last row clear of the system bars.
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The explicit Center alignment overrides the Box's TopStart, so the column is centred and
        // never wider than 740dp on large screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 740.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BrisariaToolbar(
                onBackClick = onNavigateBack,
                title = stringResource(R.string.theme_selection_title)
            )

            // Collection pauses while the lifecycle is below STARTED, and each new state
            // recomposes the rows below.
            val uiState by themeSelectionViewModel.uiState.collectAsStateWithLifecycle()
            val lazyListState = rememberLazyListState()

            LazyColumn(
                state = lazyListState,
                userScrollEnabled = true
            ) {
                // Keys come from enum names, which are unique, so each row keeps a stable identity
                // when the list recomposes.
                items(
                    items = uiState.themes,
                    key = { theme -> theme.name }
                ) { theme ->
                    ThemeItem(
                        theme = theme,
                        isSelected = theme == uiState.selectedTheme,
                        onThemeSelected = themeSelectionViewModel::selectTheme
                    )
                }
            }
        }
    }
}

@Composable
private fun ThemeItem(
    theme: BrisariaTheme,
    isSelected: Boolean,
    onThemeSelected: (BrisariaTheme) -> Unit
) {
    // There is no else branch, so adding a BrisariaTheme value stops this from compiling until it
    // gets a label.
    val label = when (theme) {
        BrisariaTheme.SYSTEM_DEFAULT -> stringResource(R.string.theme_system_default)
        BrisariaTheme.LIGHT -> stringResource(R.string.theme_light)
        BrisariaTheme.DARK -> stringResource(R.string.theme_dark)
    }

    // The click lambda captures this row's theme so the shared callback knows which theme was
    // chosen, and the checked state comes only from isSelected.
    RadioListItem(
        title = label,
        selected = isSelected,
        onClick = { onThemeSelected(theme) }
    )
}
