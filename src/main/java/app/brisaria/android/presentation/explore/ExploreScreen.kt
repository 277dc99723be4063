/*
 * Builds the explore screen in Compose, splitting one column between an image pane (MapJs plus
 * caption) and a map pane (ExploreMap plus controls) according to ExploreUiState.mode, and also
 * provides the toolbar for the image screen. Data flows down from ExploreUiState, and every user
 * action goes back up through the callback parameters. No view-model calls are made here except
 * checkIsLocationEnabled on the location dialog's view model. A remembered permission flow and a
 * remembered "zoom when granted" flag are raised by the locate control. They decide whether a
 * granted location permission leads to exploreScreenLocateCheck. The full-screen search is
 * composed alongside the column and shares its search bar state with the bar in the map overlay.
 */
package app.brisaria.android.presentation.explore

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.brisaria.android.common.design.components.BrisariaSearchBar
import app.brisaria.android.common.design.components.BrisariaSearchBarState
import app.brisaria.android.common.design.components.BrisariaSearchFullScreen
import app.brisaria.android.common.design.components.BrisariaSearchItem
import app.brisaria.android.common.design.components.permissions.BrisariaRequirePermission
import app.brisaria.android.common.design.components.rememberBrisariaSearchBarState
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.dialog.location.RequestLocationDialog
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreMode
import app.brisaria.android.presentation.explore.ExploreViewModel.ExploreUiState
import app.brisaria.android.presentation.formatDate

import com.mapbox.mapboxsdk.geometry.LatLng
import com.brisaria.app.R

import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The large size is used only by the locate button in the map overlay; every other round button
 * here, including the image resize button, uses the small size.
 */
private val FLOATING_BUTTON_SIZE = 56.dp
private val FLOATING_BUTTON_SMALL_SIZE = 40.dp
/**
 * Fixed height of the portrait caption row placed between the image pane and the map pane.
 */
private val IMAGE_INFO_STRIP_HEIGHT = 32.dp

/**
 * The image pane appears only when the mode is neither MAP_FULL_SCREEN nor SEARCH and imageKey is
 * non-null, while the map pane appears in every mode except IMAGE_FULL_SCREEN. Both panes use
 * weight 1f, so in MAP_IMAGE_HYBRID portrait with a key they split what is left after the 32dp
 * strip. For example, a 732dp column gives each pane (732 − 32) / 2 = 350dp. A null imageKey
 * leaves the map alone, filling the column.
 */
@Composable
fun ExploreScreen(
  paddingValues: PaddingValues,
  uiState: ExploreUiState,
  onImageSelected: (String, LatLng) -> Unit,
  onLocateClick: (Boolean) -> Unit,
  onColorByAgeClick: () -> Unit,
  onOpenImageFullscreenClick: () -> Unit,
  onCloseImageFullscreenClick: () -> Unit,
  onImageInteraction: (imageKey: String, lat: LatLng, direction: Float) -> Unit,
  onImageUsername: (creatorId: String, creatorUsername: String) -> Unit,
  onImageDate: (captureDate: Long) -> Unit,
  onSelectStyleClick: () -> Unit,
  onSearch: (String) -> Unit,
  onSelectSearchResult: (SearchedMapLocation) -> Unit,
  onSearchActive: (Boolean) -> Unit,
  onSelectedSequence: (String?) -> Unit,
  onUserInfoClick: (String) -> Unit,
  onUserFilterClick: () -> Unit,
  isPermissionRequested: Boolean = false,
  requestLocationDialogViewModel: RequestLocationDialogViewModel,
) {
  val configuration = LocalConfiguration.current
  val isPortrait =  configuration.orientation.isPortrait()

  // In portrait the scaffold's bottom inset pads the whole column, but the top inset is applied
  // only to the image pane and the map controls overlay, so the map itself can extend under the
  // top inset; landscape ignores both.
  val mapModifier = if(isPortrait) Modifier.padding(bottom = paddingValues.calculateBottomPadding()) else Modifier
  val topPadding = if(isPortrait) Modifier.padding(top = paddingValues.calculateTopPadding())else Modifier
  // Both values are remembered without keys, so only the first isPermissionRequested counts. Later
  // changes to the parameter are ignored, and afterwards only onControlClicked changes them,
  // always to true.
  val askForPermissions = remember { MutableStateFlow(isPermissionRequested) }
  val zoomInToPositionWhenPermissionGranted = remember { mutableStateOf(isPermissionRequested) }

  // The content lambda runs with the permission result, but the locate check is started only after
  // the flag has been raised, either by the initial parameter or by the overlay's locate button.
  RequestPermissions(
    askForPermissions = askForPermissions
  ) { isGranted ->
    if(zoomInToPositionWhenPermissionGranted.value) {
      // Keyed on isGranted, so the check reruns whenever the permission result flips while the
      // flag is set.
      LaunchedEffect(isGranted) {
        exploreScreenLocateCheck(isGranted, requestLocationDialogViewModel, onLocateClick)
      }
    }
  }

  // The dialog's visibility comes from the same view model that checkIsLocationEnabled is called
  // on below.
  RequestLocationDialog(viewModel = requestLocationDialogViewModel)

  val searchBarState = rememberBrisariaSearchBarState()

  // Keyed on the active flag, so the caller hears the initial value on first composition and then
  // every toggle, not every recomposition.
  LaunchedEffect(searchBarState.value.isSearchActive) {
    onSearchActive(searchBarState.value.isSearchActive)
  }

  Column(
    modifier = Modifier
      .background(MaterialTheme.colorScheme.surface)
      .then(mapModifier),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    if (uiState.mode != ExploreMode.MAP_FULL_SCREEN
      && uiState.mode != ExploreMode.SEARCH
    ) {
      // The caption row below is inside this let as well, so a null key removes the strip together
      // with the image.
      uiState.imageKey?.let {
        Box(
          modifier = topPadding
            .weight(1f),
          contentAlignment = Alignment.TopStart,
        ) {
          MapJs(
            modifier = Modifier.fillMaxSize(),
            imageKey = uiState.imageKey,
            onImageInteraction = onImageInteraction,
            onImageUsername = onImageUsername,
            onImageDate = onImageDate,
            onSelectSequence = onSelectedSequence,
          )

          // The resize button and the landscape caption are stacked in the image's bottom-right
          // corner, the button above the caption.
          Column(modifier = Modifier.align(Alignment.BottomEnd)) {
            ResizeImageFloatingActionButton(
              modifier = Modifier
                .padding(brisariaSpacing.small)
                .align(Alignment.End),
              mode = uiState.mode,
              onOpenImageFullscreenClicked = onOpenImageFullscreenClick,
              onCloseImageFullscreenClicked = onCloseImageFullscreenClick,
            )

            // Username + Date for landscape
            if (!isPortrait) {
              // Clickable only for a non-empty username. The text is the "taken by" string, a
              // space, then the date, with either half falling back to empty. For example, no
              // username and a date gives a leading space followed by the formatted date.
              Text(
                modifier = Modifier
                  .then(if (uiState.imageCreatorUsername.isNullOrEmpty()) Modifier else {
                    Modifier.clickable { onUserInfoClick(uiState.imageCreatorUsername) }
                  })
                  .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
                  .padding(end = brisariaSpacing.preSmall)
                  .padding(horizontal = brisariaSpacing.XXS, vertical = 2.dp),
                text = buildString {
                  append(uiState.imageCreatorUsername?.let {
                    stringResource(R.string.explorer_image_taken_by, it)
                  } ?: "")
                  append(" ")
                  append(uiState.date?.let { formatDate(it) } ?: "")
                },
                color = Color.White,
                fontSize = 8.sp,
                textAlign = TextAlign.Start,
              )
            }
          }
        }

        // Username + Date for portrait
        if (isPortrait) {
          // Portrait shows the caption as a separate row under the image instead of overlaying it.
          ImageInfoStrip(uiState.imageCreatorUsername, uiState.date, onUserInfoClick)
        }
      }
    }

    if (uiState.mode != ExploreMode.IMAGE_FULL_SCREEN) {
      Box(
        modifier = Modifier
          .weight(1f),
        contentAlignment = Alignment.TopStart,
      ) {
        // Used for tracking events coming from the map itself. It checks location settings and
        // forwards the request without touching the permission state.
        val onLocateClickWithDialog = remember(onLocateClick) { { trackingEnabled: Boolean ->
          requestLocationDialogViewModel.checkIsLocationEnabled()
          onLocateClick(trackingEnabled)
        }}

        // Used by the overlay's locate button. Besides the settings check, it raises the
        // permission request and the zoom flag, so a later grant also runs
        // exploreScreenLocateCheck.
        val onControlClicked = remember(onLocateClick) { { trackingEnabled: Boolean ->
          requestLocationDialogViewModel.checkIsLocationEnabled()
          askForPermissions.value = true
          zoomInToPositionWhenPermissionGranted.value = true
          onLocateClick(trackingEnabled)
        }}

        // Only the two tracking modes are chosen here, driven solely by isTrackingEnabled.
        val trackingMode = if (uiState.isTrackingEnabled) {
          TrackingMode.TRACK
        } else {
          TrackingMode.NONE
        }

        // Mostly passes state straight through; the highlight filters are converted to an
        // immutable list at this point.
        ExploreMap(
          modifier = Modifier.fillMaxSize(),
          position = uiState.position,
          displayMarker = uiState.displayMarker,
          imagePosition = uiState.imagePosition,
          imageRotation = uiState.imageRotation,
          mapStyle = uiState.mapStyle,
          colorByAge = uiState.colorByAge,
          selectedSequenceId = uiState.selectedSequenceId,
          onImageSelected = onImageSelected,
          onTracking = onLocateClickWithDialog,
          trackingMode = trackingMode,
          highlightFilters = uiState.highlightCaptureFilters.toImmutableList(),
        )

        // In MAP_IMAGE_HYBRID the map pane shows no search bar or buttons; they appear only when
        // the map has the whole screen.
        if (uiState.mode == ExploreMode.MAP_FULL_SCREEN) {
          MapControlsOverlay(
            searchBarState = searchBarState,
            modifier = topPadding,
            uiState = uiState,
            onLocateClick = onControlClicked,
            onSelectStyleClick = onSelectStyleClick,
            onColorByAgeClick = onColorByAgeClick,
            onUserFilterClick = onUserFilterClick
          )
        }
      }
    }
  }

  // Composed outside the column on every pass and driven by the same searchBarState as the
  // overlay's bar. searchResults of null passes null items, and selecting an item hands its
  // wrapped SearchedMapLocation back to the caller.
  BrisariaSearchFullScreen(
    searchBarState = searchBarState,
    searchItems = uiState.searchResults?.map { BrisariaSearchItem(it.name, it) },
    placeholder = stringResource(R.string.explorer_addresses_search_placeholder),
    onSearch = onSearch,
    onResultSelected = remember(onSelectSearchResult) { { it: BrisariaSearchItem<SearchedMapLocation> ->
      onSelectSearchResult(it.value)
    }}
  )
}

/**
 * The content parameter is composable because ExploreScreen starts a LaunchedEffect inside it; the
 * default is a no-op.
 */
@Composable
private fun RequestPermissions(askForPermissions: MutableStateFlow<Boolean>, hasPermission : @Composable (Boolean) -> Unit = {}) {
  // Asks for fine and coarse location together. The result reaches the caller through the
  // content lambda.
  BrisariaRequirePermission(
    permissions = listOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
    ),
    askForPermission = askForPermissions,
  ) { isGranted, _ ->
    hasPermission(isGranted)
  }
}

/**
 * The username sits at the start and the date is pushed to the end, each omitted when null. The
 * row is clickable only for a non-empty username, so an empty string still shows the "taken by"
 * text but does nothing when tapped.
 */
@Composable
private fun ImageInfoStrip(
  username: String?,
  date: Long?,
  onUserInfoClick: (String) -> Unit
) {
  Row(
    modifier = Modifier.then(if (username.isNullOrEmpty()) Modifier else {
      Modifier.clickable { onUserInfoClick(username) }
    })
      .background(MaterialTheme.colorScheme.surface)
      .height(IMAGE_INFO_STRIP_HEIGHT),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    username?.let {
      Text(
        modifier = Modifier
          .padding(horizontal = brisariaSpacing.small),
        text = stringResource(R.string.explorer_image_taken_by, username),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = refTypography.bodySmall,
        textAlign = TextAlign.Start
      )
    }

    // Takes all free width, so a lone date still lands on the right edge.
    Spacer(Modifier.weight(1f))


    date?.let {
      Text(
        modifier = Modifier
          .padding(horizontal = brisariaSpacing.small),
        text = formatDate(date),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = refTypography.bodySmall,
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * Right-aligned vertical stack: search bar, optional user-filter button, color-by-age and style
 * buttons, then a flexible gap that pins the larger locate button to the bottom.
 */
@Composable
private fun MapControlsOverlay(
  searchBarState: MutableState<BrisariaSearchBarState>,
  modifier: Modifier = Modifier,
  uiState: ExploreUiState,
  onLocateClick: (Boolean) -> Unit,
  onColorByAgeClick: () -> Unit,
  onSelectStyleClick: () -> Unit,
  onUserFilterClick: () -> Unit,
) {
  Column(
    modifier = modifier.fillMaxSize(),
    horizontalAlignment = Alignment.End
  ) {
    BrisariaSearchBar(
      searchBarState = searchBarState,
      placeholder = stringResource(R.string.explorer_addresses_search_placeholder),
    )

    // The filter button exists only when there is at least one user filter. Its icon shows "on" if
    // any filter is enabled; for example, three filters with none enabled show the "off" icon.
    if (uiState.userFilters.isNotEmpty()) {
      FloatingActionButton(
        onClick = onUserFilterClick,
        modifier = Modifier
          .padding(start = brisariaSpacing.small, end = brisariaSpacing.small, bottom = brisariaSpacing.small)
          .size(FLOATING_BUTTON_SMALL_SIZE),
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurface,
      ) {
        Image(
          painter = painterResource(
            if(uiState.userFilters.filter { it.isEnabled }.isNotEmpty()) {
              R.drawable.ic_user_filter_on
            }else {
              R.drawable.ic_user_filter_off
            }
          ),
          contentDescription = "Filter by user",
          colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface))
      }
    }

    FloatingActionButton(
      onClick = onColorByAgeClick,
      modifier = Modifier
        .padding(start = brisariaSpacing.small, end = brisariaSpacing.small, bottom = brisariaSpacing.small)
        .size(FLOATING_BUTTON_SMALL_SIZE),
      shape = CircleShape,
      containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
      contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
      // The icon mirrors uiState.colorByAge; the click only reports it, and the new value comes
      // back through uiState.
      Image(painter = painterResource(
        if(uiState.colorByAge) {
          R.drawable.ic_time_on
        }else {
          R.drawable.ic_time_off
        }
      ),
        contentDescription = "Color by age",
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface))
    }

    FloatingActionButton(
      onClick = onSelectStyleClick,
      modifier = Modifier
        .padding(horizontal = brisariaSpacing.small)
        .size(FLOATING_BUTTON_SMALL_SIZE),
      shape = CircleShape,
      containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
      contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
      Image(
        painter = painterResource(R.drawable.map_style_asset),
        contentDescription = "Change Map Style",
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface))
    }

    Spacer(Modifier.weight(1f))


    // Always asks for tracking with true, whatever the current tracking state. The lambda is
    // remembered without keys, so it keeps the onLocateClick received on first composition.
    FloatingActionButton(
      onClick = remember { {
        onLocateClick(true)
      }},
      modifier = Modifier
        .padding(brisariaSpacing.small)
        .size(FLOATING_BUTTON_SIZE),
      shape = CircleShape,
      containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
      contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
      // The icon reflects isTrackingEnabled rather than the permission result.
      Icon(
        painter = painterResource(
          if(uiState.isTrackingEnabled) {
            R.drawable.ic_location_on
          }else {
            R.drawable.ic_location_off
          }
        ),
        contentDescription = "Locate",
      )
    }
  }
}

/**
 * In MAP_IMAGE_HYBRID the button opens the full-screen image and in IMAGE_FULL_SCREEN it closes
 * it; any other mode gets a remembered empty click. Every mode except hybrid shows the close icon.
 */
@Composable
private fun ResizeImageFloatingActionButton(
  modifier: Modifier,
  mode: ExploreMode,
  onOpenImageFullscreenClicked: () -> Unit,
  onCloseImageFullscreenClicked: () -> Unit,
) {
  FloatingActionButton(
    onClick = when (mode) {
      ExploreMode.MAP_IMAGE_HYBRID -> onOpenImageFullscreenClicked
      ExploreMode.IMAGE_FULL_SCREEN -> onCloseImageFullscreenClicked
      else -> remember { {} }
    },
    modifier = Modifier
      .then(modifier)
      .size(FLOATING_BUTTON_SMALL_SIZE),
    shape = CircleShape,
    containerColor = Color.Black.copy(alpha = 0.4f),
    elevation = FloatingActionButtonDefaults.elevation(100.dp, 100.dp, 100.dp, 100.dp),
  ) {
    Icon(
      modifier = Modifier,
      painter = painterResource(
        if (mode == ExploreMode.MAP_IMAGE_HYBRID) {
          R.drawable.ic_open_fullscreen
        } else {
          R.drawable.ic_close_fullscreen
        }
      ),
      contentDescription = if (mode == ExploreMode.MAP_IMAGE_HYBRID) "Open image full screen" else "Close image full screen",
      tint = Color.White,
    )
  }
}

/**
 * The overflow button appears only when at least one of the three action callbacks is given. The
 * dropdown is always composed but opens only through that button, and its content receives the
 * same state holder that controls whether it is shown.
 */
@Composable
fun ExploreImageScreenToolbar(
  title: String,
  onBackClick: () -> Unit,
  onShareImageClick: (() -> Unit)? = null,
  onReportImageClick: (() -> Unit)? = null,
  onDeleteImageClick: (() -> Unit)? = null,
) {
  val showDropDownMenu = remember { mutableStateOf(false) }
  // All three callbacks being null hides the overflow button; the menu content still gets the
  // nulls passed through.
  val dropDownMenuAvailable = (onShareImageClick != null)
      || (onReportImageClick != null)
      || (onDeleteImageClick != null)

  BrisariaToolbar(
    modifier = Modifier.statusBarsPadding(),
    title = title,
    actions = {
      if (dropDownMenuAvailable) {
        // Opens the menu; dismissing it through onDismissRequest sets the same state back to
        // false.
        IconButton(
          onClick = remember { { showDropDownMenu.value = true } },
          content = {
            Icon(
              painter = painterResource(R.drawable.ic_more_vertical),
              contentDescription = null
            )
          }
        )
      }

      DropdownMenu(
        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
        offset = DpOffset(x = brisariaSpacing.preSmall, y = -brisariaSpacing.small),
        expanded = showDropDownMenu.value,
        onDismissRequest = remember { { showDropDownMenu.value = false } },
        content = {
          ExploreImageScreenToolbarMenuContent(
            onShareImageClick = onShareImageClick,
            onReportImageClick = onReportImageClick,
            onDeleteImageClick = onDeleteImageClick,
            showMenu = showDropDownMenu
          )
        }
      )
    },
    onBackClick = onBackClick
  )
}
