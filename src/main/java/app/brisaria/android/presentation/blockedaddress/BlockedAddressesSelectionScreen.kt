/*
 * Renders the list of blocked addresses. Each address appears as a card with a small map preview,
 * its name and a remove button, alongside a floating add button and a delete-confirmation dialog.
 * BlockedAddressesListScreen collects the view model's blockedAddresses flow, drops duplicates and
 * orders it newest first, then shows either EmptyPage or AddressesList. Removal takes two steps:
 * an item's cross calls markForDeletion, and DeletionDialog shows only while addressToDelete is
 * non-null, its buttons calling deleteMarked or cancelDeletion. Each item's Map draws its area by
 * launching showBlockedAddressArea from the map view's update callback.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import app.brisaria.android.common.design.components.BrisariaDialog
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.colors.secondaryFixed
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.domain.model.blockedaddress.BlockedAddress
import android.app.Activity
import app.brisaria.android.presentation.common.mapbox.MapAttribution
import app.brisaria.android.presentation.common.mapbox.MapLibreView
import app.brisaria.android.presentation.common.mapbox.rememberMapViewWithLifecycle
import app.brisaria.android.presentation.dialog.mapattribution.MapAttributionDialogViewModel
import app.brisaria.android.presentation.findActivity
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.app.R
import kotlinx.coroutines.launch

@Composable
internal fun BlockedAddressesListScreen(
    viewModel: BlockedAddressesListViewModel = viewModel(),
    navigateToAddAddress: () -> Unit,
    onBackPressed: () -> Unit,
) {
    // Placed before the layout and emits nothing while no address is marked, so it costs nothing
    // on an ordinary recomposition.
    DeletionDialog(viewModel)
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The explicit Center alignment overrides the Box's TopStart, and the 740dp cap keeps the
        // list centred and readable on wide screens while phones still use their full width.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 740.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BrisariaToolbar(
                title = stringResource(id = R.string.settings_setting_blocked_adresses),
                onBackClick = onBackPressed,
            )

            Text(
                modifier = Modifier.padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.xs,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.xs,
                ),
                text = stringResource(R.string.blocked_addresses_area_size_info),
                style = brisariaTypography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Collection runs only while the lifecycle is at least STARTED. toSet().toList() drops
            // entries equal under BlockedAddress's equals and keeps first-seen order. sortedBy is
            // ascending and reversed flips it, so creation dates 1, 3, 2 become 1, 2, 3 and then
            // 3, 2, 1, newest first.
            val blockedAddresses =
                viewModel.blockedAddresses.collectAsStateWithLifecycle().value.toSet().toList()
                    .sortedBy { it.creationDate }.reversed()

            // An empty list swaps the whole list area for the illustrated empty state, which has
            // its own add link besides the floating button.
            if (blockedAddresses.isEmpty()) {
                EmptyPage(navigateToAddAddress)
            } else {
                AddressesList(blockedAddresses, viewModel)
            }
        }
        // Declared after the Column, so it draws above the list in the bottom-end corner. shadow
        // with clip = true clips the following backgrounds and the click ripple to the large
        // shape. The secondaryFixed background paints over the surface one. The trailing padding
        // shrinks only the icon, so the tappable area stays the full 56dp.
        Image(
            painter = painterResource(R.drawable.ic_plus_sign),
            contentDescription = "Add blocked addresses fab",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(brisariaSpacing.small)
                .size(56.dp)
                .shadow(
                    elevation = brisariaElevation.fab,
                    shape = brisariaShapes.large,
                    clip = true,
                )
                .background(MaterialTheme.colorScheme.surface)
                .background(MaterialTheme.colorScheme.secondaryFixed)
                .clickable(onClick = navigateToAddAddress)
                .padding(brisariaSpacing.small),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
internal fun DeletionDialog(viewModel: BlockedAddressesListViewModel) {
    // A null addressToDelete means nothing is awaiting confirmation, so no dialog is composed.
    if (viewModel.addressToDelete.collectAsStateWithLifecycle().value == null)
        return
    // Remembering the callbacks keyed on the view model keeps the same lambda instances across
    // recompositions instead of creating new ones each time.
    val onDelete = remember(viewModel) { { viewModel.deleteMarked() } }
    val onCancel = remember(viewModel) { { viewModel.cancelDeletion() } }

    BrisariaDialog(
        title = stringResource(R.string.blocked_addresses_dialog_delete_title),
        description = stringResource(
            R.string.blocked_addresses_dialog_delete_description
        ),
        positiveActionText = stringResource(R.string.delete_first_capital),
        negateActionText = stringResource(R.string.cancel),
        positiveActionBackgroundColor = MaterialTheme.colorScheme.error,
        onPositiveActionClicked = onDelete,
        onNegateActionClicked = onCancel,
    )
}

@Composable
private fun EmptyPage(navigateToAddAddress: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(
                start = brisariaSpacing.small,
                end = brisariaSpacing.small
            )
    ) {
        // The 300dp cap keeps the centred illustration and texts in a narrow column even on wide
        // screens.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .align(Alignment.Center)
        ) {
            Image(
                modifier = Modifier
                    .widthIn(max = 248.dp)
                    .align(Alignment.CenterHorizontally),
                painter = painterResource(id = R.drawable.ic_two_buildings_with_road_sign),
                contentDescription = "Blocked addresses image",
            )

            Text(
                modifier = Modifier
                    .padding(
                        top = brisariaSpacing.large,
                    )
                    .fillMaxWidth(),
                text = stringResource(R.string.blocked_addresses_empty),
                style = brisariaTypography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            Text(
                modifier = Modifier
                    .padding(
                        top = brisariaSpacing.small,
                    )
                    .fillMaxWidth(),
                text = stringResource(R.string.blocked_addresses_restrictions_info),
                style = brisariaTypography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Keyed on navigateToAddAddress, so a new navigation callback from the caller replaces
            // the remembered wrapper.
            val onAddNow = remember(navigateToAddAddress) { { navigateToAddAddress() } }
            Text(
                modifier = Modifier
                    .padding(top = brisariaSpacing.small)
                    .fillMaxWidth()
                    .clickable(onClick = onAddNow),
                text = stringResource(R.string.blocked_addresses_add_now),
                style = refTypography.bodyLargeMedium,
                color = MaterialTheme.colorScheme.tertiary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun AddressesList(
    blockedAddresses: List<BlockedAddress>,
    viewModel: BlockedAddressesListViewModel,
) {
    // A scrolling Column composes every item at once, including one map view per address, rather
    // than only the visible ones.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the final card is flagged, so it alone gets the large bottom inset that leaves room
        // below it, where the floating add button overlaps the list.
        blockedAddresses.forEachIndexed { index, it ->
            BlockedAddressItem(
                address = it,
                viewModel = viewModel,
                last = index == blockedAddresses.size - 1,
            )
        }
    }
}

@Composable
private fun BlockedAddressItem(
    address: BlockedAddress,
    viewModel: BlockedAddressesListViewModel,
    last: Boolean,
) {
    // The two clip and background pairs with 1dp padding between them draw a 1dp outlineVariant
    // border around a surface card. The height is mapSize + 2dp, for example 80 + 2 = 82dp, so the
    // map fits exactly inside that border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = brisariaSpacing.small,
                top = brisariaSpacing.small,
                end = brisariaSpacing.small,
                bottom = if (last) brisariaSpacing.xxl + brisariaSpacing.large else 0.dp,
            )
            .height(mapSize + 2.dp)
            .clip(brisariaShapes.medium)
            .background(MaterialTheme.colorScheme.outlineVariant)
            .padding(1.dp)
            .clip(brisariaShapes.medium)
            .background(MaterialTheme.colorScheme.surface)
    ) {
        // Under the Box's default TopStart alignment, the map fills the card's leading mapSize
        // square.
        Map(
            LatLng(address.latitude, address.longitude),
            viewModel
        )
        // The start inset clears the map. The end inset equals the remove button's width plus its
        // small padding on both sides (small * 2 + 30dp), so the name, capped at two lines, never
        // runs under the button.
        Text(
            modifier = Modifier
                .padding(
                    start = brisariaSpacing.small + mapSize,
                    end = brisariaSpacing.small * 2 + removeAddressButtonSize,
                )
                .align(Alignment.CenterStart),
            text = address.name,
            style = brisariaTypography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
        )
        // Keyed on both the view model and the address, so a recycled item slot never marks a
        // stale address.
        val onRemove = remember(viewModel, address) { { viewModel.markForDeletion(address) } }
        // clickable comes before padding and sizing, so the tap target covers the padded area as
        // well as the 30dp icon, across the card's full height.
        Image(
            modifier = Modifier
                .clickable(onClick = onRemove)
                .align(Alignment.CenterEnd)
                .padding(
                    start = brisariaSpacing.small,
                    end = brisariaSpacing.small
                )
                .fillMaxHeight()
                .width(removeAddressButtonSize),
            painter = painterResource(id = R.drawable.ic_circle_cross_pano_big),
            contentDescription = "Remove blocked address button",
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The attribution view model comes from viewModel(), so every map in the list resolves the same
 * instance from the nearest ViewModelStoreOwner.
 */
@Composable
private fun Map(
    latLng: LatLng,
    viewModel: BlockedAddressesListViewModel,
    mapAttributionDialogViewModel: MapAttributionDialogViewModel = viewModel()
) {
    val coroutineScope = rememberCoroutineScope()
    val mapView = rememberMapViewWithLifecycle()
    val context = LocalContext.current
    // The activity and resources are captured here during composition and handed to
    // showBlockedAddressArea on every update.
    val activity = context.findActivity() as Activity
    val resources = context.resources
    val mapStyle = viewModel.mapStyle

    // Only the start corners are rounded, so the map's trailing edge meets the text area squarely.
    // Attribution is hidden for these small previews.
    MapLibreView(
        modifier = Modifier
            .size(mapSize)
            .clip(brisariaShapes.medium.copy(topEnd = CornerSize(0), bottomEnd = CornerSize(0))),
        factory = remember(mapView) { { _ -> mapView } },
        viewModel = mapAttributionDialogViewModel,
        mapAttribution = MapAttribution.Builder().showAttribution(false).build(),
        mapStyle = mapStyle,
        update = { _ ->
            coroutineScope.launch {
                mapView.showBlockedAddressArea(
                    viewModel = viewModel,
                    resources = resources,
                    activity = activity,
                    latLng = latLng,
                )
            }
        },
    )
}

/**
 * Shared by the card height, the map's size and the name's start inset, so changing it resizes all
 * three together.
 */
private val mapSize = 80.dp
/**
 * Used both for the remove icon's width and for the name's end inset, which keeps the text clear
 * of the button.
 */
private val removeAddressButtonSize = 30.dp
