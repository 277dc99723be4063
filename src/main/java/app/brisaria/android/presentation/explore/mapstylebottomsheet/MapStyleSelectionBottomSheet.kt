package app.brisaria.android.presentation.explore.mapstylebottomsheet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.list.items.RadioListItem
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.explore.mapstylebottomsheet.MapStyleSelectionBottomSheetViewModel.MapStyleSelectionBottomSheetUiState
import com.brisaria.app.R

/**
 * The explore screen's sheet of map styles, each with its preview; the selected one is marked.
 * Nothing is composed while the state says hidden.
 */
@Composable
fun MapStyleSelectionBottomSheet(
    uiState: MapStyleSelectionBottomSheetUiState,
    onStyleSelected: (MapStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!uiState.isShown) return
    BrisariaBottomSheetLayout(
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        onDismiss = onDismiss,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = brisariaSpacing.medium)
        ) {
            BottomSheetDefaults.DragHandle()
            Text(
                text = stringResource(R.string.settings_setting_map_styles),
                modifier = Modifier.padding(bottom = brisariaSpacing.small),
                color = MaterialTheme.colorScheme.onSurface,
                style = refTypography.bodyLargeMedium
            )
            uiState.items.forEach { style ->
                RadioListItem(
                    title = style.name,
                    imgUrl = style.previewUrl,
                    selected = style.id == uiState.selected.id,
                    onClick = { onStyleSelected(style) }
                )
            }
        }
    }
}
