/*
 * Builds a screen for picking an address to block: a full-screen map with a toolbar and a search
 * field drawn over it. Text typed into the field goes to the view model's searchForLocation, and
 * its searchedLocations flow fills a grid of results. Tapping a result passes a BlockedAddressImpl
 * to setBlockedAddress and clears focus, which ends search mode. The view model's blockedAddress
 * flow is the shared state: the search column copies its name into the field and shows the Add
 * action, and the map part moves the camera to that point and passes it to
 * MapBoxUtils.drawRestrictedArea. Add saves the address and then calls onBackPressed.
 */
package app.brisaria.android.presentation.blockedaddress

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.toolbarHeight
import app.brisaria.android.common.design.theme.elevation.BrisariaElevation
import app.brisaria.android.common.design.theme.shapes.BrisariaShapes
import app.brisaria.android.common.design.theme.spacing.BrisariaSpacing
import app.brisaria.android.common.design.theme.typography.BrisariaTypography
import app.brisaria.android.common.design.theme.typography.RefTypography
import app.brisaria.android.common.design.theme.zindex.BrisariaDrawingOrder
import app.brisaria.android.domain.model.blockedaddress.BlockedAddressImpl
import app.brisaria.android.domain.model.location.SearchedMapLocation
import android.app.Activity
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.common.mapbox.rememberMapViewWithLifecycle
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.MapLibreView
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialogViewModel
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlinx.coroutines.launch
import com.brisaria.app.R

@Composable
internal fun AddBlockedAddressScreen(
    viewModel: AddBlockedAddressViewModel = viewModel(),
    onBackPressed: () -> Unit
) {
    // The map is emitted first and the search column second. Outside search mode the column's
    // background is transparent, so the map below stays visible.
    Map(viewModel = viewModel)
    SearchComposition(viewModel = viewModel, onBackPressed = onBackPressed)
}

/**
 * Search mode follows the focus of the text field: it is true while the field is focused and false
 * otherwise.
 */
@Composable
private fun SearchComposition(viewModel: AddBlockedAddressViewModel, onBackPressed: () -> Unit) {

    val inSearchState = remember { mutableStateOf(false) }

    val inSearch by inSearchState
    // The column turns opaque only in search mode, so the results cover the map.
    val surfaceColor = if (inSearch) {
        MaterialTheme.colorScheme.surfaceContainer
    } else {
        Color.Transparent
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceColor)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val searchText = remember { mutableStateOf("") }
        // The flow is collected only while the lifecycle is at least STARTED, and null means no
        // address has been chosen yet.
        val blockedAddress = viewModel.blockedAddress.collectAsStateWithLifecycle().value
        // This runs on every recomposition while an address is set. Each pass forces search mode
        // off and puts the address name back into the field, so the field keeps showing the chosen
        // name until the view model state is cleared.
        if (blockedAddress != null) {
            inSearchState.value = false
            searchText.value = blockedAddress.name
        }
        val text by searchText

        // The toolbar is hidden while searching, so the search field moves to the top of the
        // column.
        if (!inSearch) {
            BrisariaToolbar(
                title = stringResource(id = R.string.blocked_addresses_add_title),
                onBackClick = onBackPressed,
                modifier = Modifier.zIndex(BrisariaDrawingOrder.card1),
                actions = {
                    if (blockedAddress != null) {
                        // The Add action appears only when an address is set, so the click below
                        // always has a non-null value to save.
                        Text(
                            modifier = Modifier
                                .fillMaxHeight()
                                .clickable {
                                    // The address is saved before leaving, because onBackPressed
                                    // takes the user off this screen.
                                    viewModel.saveBlockedAddress(blockedAddress)
                                    onBackPressed()
                                }
                                .padding(horizontal = BrisariaSpacing.small)
                                .wrapContentHeight(),
                            text = stringResource(id = R.string.add),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = BrisariaTypography.labelLarge
                        )
                    }
                }
            )
        }

        val focusManager = LocalFocusManager.current

        // Outside search mode the field uses the stronger surfaceContainerHighest colour so it
        // stands out over the map. In search mode it matches the column background.
        val searchBarColor = if (inSearch) {
            MaterialTheme.colorScheme.surfaceContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerHighest
        }
        // zIndex card8 puts the field above the toolbar and the results grid, which both use
        // card1.
        OutlinedTextField(
            modifier = Modifier
                .padding(BrisariaSpacing.small)
                .zIndex(BrisariaDrawingOrder.card8)
                .fillMaxWidth()
                .then(
                    if (!inSearch) {
                        // The shadow is clipped to the medium shape and is shown only outside
                        // search mode, when the field sits over the map.
                        Modifier.shadow(
                            BrisariaElevation.card8,
                            BrisariaShapes.medium,
                            clip = true
                        )
                    } else Modifier
                )
                .onFocusChanged { state ->
                    if (state.isFocused) {
                        // Each time the field gains focus the view model state is cleared before
                        // search mode starts. This lets a chosen address stop overriding the field
                        // text.
                        viewModel.clearState()
                    }
                    // Losing focus, whether from the back chevron, picking a result or any other
                    // focus change, turns search mode off.
                    inSearchState.value = state.isFocused
                },
            value = text, onValueChange = {
                searchText.value = it
                viewModel.searchForLocation(it)
            },
            placeholder = ComposableSingletonsAddBlockedAddressScreenKt.placeholder,
            leadingIcon = {
                Image(
                    modifier = Modifier
                        .then(
                            if (inSearch) Modifier.clickable { focusManager.clearFocus() }
                            else Modifier
                        )
                        .padding(BrisariaSpacing.small)
                        .size(16.dp),
                    painter = painterResource(
                        id =
                        if (inSearch) R.drawable.chevron_left
                        else R.drawable.ic_search_grey
                    ),
                    contentDescription = "Search field ${if (inSearch) "back" else "search icon"}",
                    contentScale = ContentScale.Fit
                )
            },
            trailingIcon = {
                if (text.isNotEmpty()) {
                    // The clear button appears only when there is text. It resets the view model
                    // state and empties the field in the same click.
                    Image(
                        modifier = Modifier
                            .clickable { viewModel.clearState(); searchText.value = "" }
                            .padding(BrisariaSpacing.small)
                            .size(16.dp),
                        painter = painterResource(id = R.drawable.circle_x_pano),
                        contentDescription = "Clear the search field button"
                    )
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = searchBarColor,
                unfocusedContainerColor = searchBarColor,
                focusedBorderColor = MaterialTheme.colorScheme.outline,
                unfocusedBorderColor = Color.Transparent,
            )
        )
        // Results are read only in search mode, so the grid is never composed outside it.
        if (inSearch) {
            val searchResult by viewModel.searchedLocations.collectAsStateWithLifecycle()
            // A null result and an empty list are handled differently. Null, meaning no search
            // result yet, composes the grid with an empty list, which shows nothing. An empty list
            // means the search returned nothing, and it shows the no-results message.
            if (searchResult != null && searchResult!!.isEmpty()) {
                NoSearchResults()
            } else {
                // On a horizontal grid, Adaptive(toolbarHeight) makes as many rows of at least
                // toolbarHeight as fit in the height. Items fill the first column downward and
                // then continue in the next column.
                LazyHorizontalGrid(
                    rows = GridCells.Adaptive(toolbarHeight),
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(BrisariaDrawingOrder.card1)
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                        .padding(horizontal = BrisariaSpacing.small),
                ) {
                    // Names combined with the position are used as lazy keys, so two results
                    // with the same name still get distinct keys in one lazy grid.
                    itemsIndexed(
                        searchResult ?: emptyList(),
                        key = { index, item -> "${item.name}#$index" }
                    ) { _, address ->
                        AddressItem(address, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * Full-size opaque panel shown in search mode when the search returned an empty list. An icon and
 * two texts are centred in it.
 */
@Composable
private fun NoSearchResults() {
    Box(
        Modifier
            .zIndex(BrisariaDrawingOrder.card1)
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = BrisariaSpacing.small),
        Alignment.TopStart
    ) {
        // Alignment.Center on the column overrides the Box's TopStart alignment for this child.
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Image(
                modifier = Modifier
                    .size(44.dp)
                    .align(Alignment.CenterHorizontally),
                painter = painterResource(id = R.drawable.ic_exclamation_in_circle),
                contentDescription = "Info sign",
                contentScale = ContentScale.Fit,
            )
            // The first text states that nothing was found and uses the larger title style. The
            // second text below it uses body style.
            Text(
                modifier = Modifier
                    .padding(top = BrisariaSpacing.small)
                    .align(Alignment.CenterHorizontally),
                text = stringResource(id = R.string.blocked_addresses_search_no_results_info),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = BrisariaTypography.titleMedium
            )
            Text(
                modifier = Modifier
                    .padding(top = BrisariaSpacing.small)
                    .align(Alignment.CenterHorizontally),
                text = stringResource(id = R.string.blocked_addresses_search_no_results_suggestion),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = BrisariaTypography.bodyLarge
            )
        }
    }
}

/**
 * Hosts the map view and keeps the MapboxMap in Compose state once it becomes available.
 * MapLocation reacts to it when it arrives. The attribution view model defaults to one from
 * viewModel().
 */
@Composable
private fun Map(
    viewModel: AddBlockedAddressViewModel,
    mapAttributionDialogViewModel: MapAttributionDialogViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    val coroutineScope = rememberCoroutineScope()
    // The map view is remembered and tied to the lifecycle, and the factory below hands back this
    // same instance rather than creating a new one.
    val mapView = rememberMapViewWithLifecycle()
    val context = LocalContext.current
    val activity = context.findActivity() as Activity
    val resources = context.resources

    // Filled in once the map has been created, read later by MapLocation
    var mapboxMapHolder by remember { mutableStateOf<MapboxMap?>(null) }

    // The style comes from the view model and is passed straight to MapLibreView.
    val mapStyle = viewModel.mapStyle
    MapLibreView(
        factory = remember(mapView) { { _ -> mapView } },
        viewModel = mapAttributionDialogViewModel,
        mapStyle = mapStyle,
        modifier = Modifier
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(top = toolbarHeight)
            .fillMaxSize()
            .focusTarget(),
        onMapViewCreated = {
            coroutineScope.launch {
                // getMapAsync delivers the map through a callback. Storing it in state makes
                // MapLocation recompose once the map is ready.
                mapView.getMapAsync { mapboxMap ->
                    mapboxMapHolder = mapboxMap
                }
            }
        }
    )
    // A getter is passed instead of the value. Calling it inside MapLocation's composition reads
    // the state there, so that scope recomposes when the map arrives.
    MapLocation(viewModel) { mapboxMapHolder }
}

/**
 * Centres the map on the chosen address and draws it. Nothing happens until an address is set, the
 * map exists and its style is loaded.
 */
@Composable
private fun MapLocation(
    viewModel: AddBlockedAddressViewModel,
    mapBoxGetter: () -> MapboxMap?
) {
    val blockedAddress = viewModel.blockedAddress.collectAsStateWithLifecycle().value
    if (blockedAddress != null) {
        // This exits early when the map or its style is not yet available. It runs again only when
        // the blocked address or the map holder changes.
        val mapboxMap = mapBoxGetter() ?: return
        val style = mapboxMap.style ?: return
        // moveCamera jumps without animation to zoom 14 with no tilt, and it does so on every
        // recomposition while an address is set.
        mapboxMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(blockedAddress.latitude, blockedAddress.longitude))
                    .zoom(14.0)
                    .tilt(0.0)
                    .build()
            )
        )
        // Point.fromLngLat takes longitude first, while LatLng above takes latitude first. For
        // example, latitude 52.5 and longitude 13.4 become LatLng(52.5, 13.4) but fromLngLat(13.4,
        // 52.5).
        MapBoxUtils.drawRestrictedArea(
            style,
            listOf(Point.fromLngLat(blockedAddress.longitude, blockedAddress.latitude))
        )
    }
}

/**
 * One search result row. It spans the grid cell width and shows the result name.
 */
@Composable
internal fun AddressItem(
    address: SearchedMapLocation,
    viewModel: AddBlockedAddressViewModel
) {
    val focusManager = LocalFocusManager.current
    Text(
        text = address.name,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The address is set before focus is cleared. When focus drops, search mode ends,
                // the toolbar with Add appears, and the field takes the address name from the
                // blockedAddress flow.
                viewModel.setBlockedAddress(BlockedAddressImpl(address))
                focusManager.clearFocus()
            },
        color = MaterialTheme.colorScheme.onSurface,
        style = RefTypography.bodyLargeRegular
    )
}
