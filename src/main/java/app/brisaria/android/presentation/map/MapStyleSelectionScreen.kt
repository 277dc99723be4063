/*
 * Shows a full-screen list of map styles as radio items, where tapping one logs an analytics event
 * and asks the view model to make it current. The list is observed from the view model's mapStyles
 * state. Each item's selected mark comes from that style's own active flag, so the checked item
 * changes only when the view model emits a new list.
 */
package app.brisaria.android.presentation.map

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.design.components.list.items.RadioListItem
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.colors.brisariaColors
import app.brisaria.android.domain.model.map.MapStyle
import com.brisaria.app.R

@Composable
fun MapStyleSelectionScreen(
    viewModel: MapStyleSelectionViewModel = viewModel(),
    onBackPressed: () -> Unit
) {
    // The surface colour is painted under the system bars, and the padding that follows keeps the
    // content clear of them.
    Box(
        modifier = Modifier
            .background(brisariaColors.surface)
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // On wide screens the column is capped at 740 dp and centred in the Box, while narrower
        // screens use the full width.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 740.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            BrisariaToolbar(
                title = stringResource(R.string.settings_setting_map_styles),
                onBackClick = onBackPressed,
            )

            // The list recomposes whenever the view model emits a new list of styles.
            val styles by viewModel.mapStyles.collectAsState()
            val listState = rememberLazyListState()
            LazyColumn(
                state = listState,
                userScrollEnabled = true,
            ) {
                // Keying by name keeps each row's identity stable when the list changes, so style
                // names must be unique, because LazyColumn throws on duplicate keys.
                items(
                    items = styles,
                    key = { it.name }
                ) { mapStyle ->
                    MapStyle(mapStyle, mapStyle.active, viewModel)
                }
            }
        }
    }
}

@Composable
private fun MapStyle(mapStyle: MapStyle, active: Boolean, viewModel: MapStyleSelectionViewModel) {
    // The analytics event is logged before the update request, on every tap, including a tap on
    // the style that is already active.
    RadioListItem(title = mapStyle.name, isSelected = active, onClick = {
        AnalyticsManager.analytics.logMapStyle(mapStyle)
        viewModel.updateCurrentMapStyle(mapStyle)
    })
}
