/*
 * Shows a modal bottom sheet with a title and one switch row per user filter while the UI state
 * asks for it. Toggles and dismissal go back through the callbacks, and the sheet is opened by a
 * launched effect once it enters composition.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.list.items.SwitchableListItem
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R

@Composable
fun UserFilterBottomSheet(
    uiState: ExploreViewModel.ExploreUiState,
    onToggleFilter: (ExploreViewModel.UserFilter, Boolean) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Remembered outside the visibility check, so the same sheet state is kept while the sheet is
    // hidden and then shown again.
    val sheetState = rememberModalBottomSheetState()
    // When this flag is false nothing is composed, so the sheet disappears only when the caller
    // clears the flag in the UI state, not by dismissal alone.
    if (uiState.isUserFilterBottomSheetShown) {
        BrisariaBottomSheetLayout(
            sheetState = sheetState,
            onDismiss = onDismissRequest,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.medium,
                    )
            ) {
                BottomSheetDefaults.DragHandle()

                Text(
                    text = stringResource(R.string.explorer_user_filter_title),
                    modifier = Modifier.padding(bottom = brisariaSpacing.small),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = refTypography.bodyLargeMedium
                )
                // Each switch starts from its filter's isEnabled value, and onToggleFilter
                // receives that filter together with the new switch value; an empty filter list
                // leaves only the handle and the title.
                uiState.userFilters.forEach {
                    SwitchableListItem(
                        title = it.title,
                        checked = mutableStateOf(it.isEnabled)
                    ) { isToggled -> onToggleFilter(it, isToggled) }
                }
            }
        }

        // Runs once each time the sheet is shown.
        LaunchedEffect(Unit) { sheetState.show() }
    }
}
