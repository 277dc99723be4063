/*
 * Draws the map area of the camera screen. MapView reads state from CameraScreenViewModel and
 * MapViewModel and draws either a live map preview or a static placeholder image; in the
 * full-screen map with the device in landscape it also adds a color-by-age button and a compass
 * button. DrawMapPreview builds the list of highlight filters and passes it to ExploreMap, along
 * with the capture device's orientation and location tracker. The buttons only call MapViewModel
 * toggles. Each element is tagged with a layoutId ("map", "color by age button", "compass
 * button"), so an enclosing layout can place it.
 */
package app.brisaria.android.presentation.camera.compose.map

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brisaria.android.common.design.theme.colors.getMapBrightRed
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.playground.PlaygroundManager.Companion.Feature
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.playground.common.AppScreen
import app.brisaria.android.playground.wvps.WvpsFeature
import app.brisaria.android.presentation.TabbedMainActivity
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.MapViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.mapbox.MapAttribution
import app.brisaria.android.presentation.common.mapbox.rememberMapViewWithLifecycle
import app.brisaria.android.presentation.common.orientation.isLandscape
import app.brisaria.android.presentation.common.orientation.isPortrait
import app.brisaria.android.presentation.explore.ExploreMap
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.explore.TrackingMode
import app.brisaria.android.presentation.findActivity
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.brisaria.app.R
import kotlinx.collections.immutable.toImmutableList

/**
 * Used as the id of the LocationFilter that highlights captures not yet uploaded.
 */
private const val NOT_UPLOADED_CAPTURES_ID = "not_uploaded_captures"

/**
 * Chooses what the map slot shows. Example: if the hide setting is on and the screen is in the
 * full-screen viewfinder, the placeholder is shown. If the screen is not in the full-screen
 * viewfinder, the live preview is shown whatever the setting or overheat state.
 */
@Composable
fun MapView(
    captureScreenState: State,
    cameraScreenViewModel: CameraScreenViewModel,
    mapViewModel: MapViewModel = viewModel(),
) {
    val overheatMitigation by cameraScreenViewModel.overheatMitigation.collectAsStateWithLifecycle()

    // This is remembered before the picture-in-picture return below. The same MapView therefore
    // stays in the composition while in picture-in-picture and is reused when the mode ends.
    val mapView = rememberMapViewWithLifecycle()

    val isInPictureInPictureMode by cameraScreenViewModel.pictureInPicture.collectAsStateWithLifecycle()
    // In picture-in-picture nothing from this function is drawn, not even the buttons.
    if (isInPictureInPictureMode) return

    // When the MAP_BUILDING feature is available, the setting counts as on and the hideMapPreview
    // flow is not collected, because || short-circuits.
    val hideMapPreviewSetting =
        PlaygroundManagerImpl.isAvailable(Feature.MAP_BUILDING) ||
                cameraScreenViewModel.hideMapPreview.collectAsStateWithLifecycle().value

    // In the full-screen viewfinder the preview is hidden by the setting or while overheat mitigation is active
    val hideMapPreview =
        (hideMapPreviewSetting && captureScreenState.isFullScreenViewFinder()) ||
                (captureScreenState.isFullScreenViewFinder() &&
                        overheatMitigation != CameraScreenViewModel.Companion.OverheatMitigation.NO_ACTIONS)

    // These are kept as State objects, and their values are read where they are used by the
    // preview and the buttons.
    val colorByAgeState = mapViewModel.cameraMapColorByAge.collectAsStateWithLifecycle()
    val northModeState = mapViewModel.cameraMapNorthMode.collectAsStateWithLifecycle()
    val deviceOrientation = cameraScreenViewModel.deviceOrientation.collectAsStateWithLifecycle().value

    if (hideMapPreview) {
        DrawMapButton()
    } else {
        DrawMapPreview(
            mapView = mapView,
            captureScreenState = captureScreenState,
            cameraScreenViewModel = cameraScreenViewModel,
            mapViewModel = mapViewModel,
            colorByAge = colorByAgeState.value,
            trackingMode = if (northModeState.value) TrackingMode.TRACK_WITH_NORTH else TrackingMode.TRACK_WITH_COURSE
        )
    }

    // The buttons are drawn alongside whichever map branch ran above. They need both the
    // full-screen map state and a landscape device orientation.
    if (captureScreenState.isFullScreenMap() && deviceOrientation.isAnyLandscape()) {
        ColorByAgeButton(mapViewModel = mapViewModel, colorByAgeState.value)
        CompassButton(mapViewModel, cameraScreenViewModel, northModeState.value)
    }
}

/**
 * Requires the hosting activity to be a TabbedMainActivity, since the cast throws otherwise. Draws
 * nothing while the capture device is null.
 */
@Composable
fun DrawMapPreview(
    mapView: MapView,
    captureScreenState: State,
    cameraScreenViewModel: CameraScreenViewModel,
    mapViewModel: MapViewModel,
    colorByAge: Boolean,
    trackingMode: TrackingMode,
) {
    val context = LocalContext.current
    val activity = context.findActivity() as TabbedMainActivity
    val resources = context.resources

    // Without a capture device there is no orientation or location tracker for ExploreMap, so the
    // function returns before any layout.
    val captureDevice = cameraScreenViewModel.deviceWrapper.device ?: return
    // Runs on every recomposition. The frame cap is raised to MEDIUM only while the map is full
    // screen and stays at LOW as a small preview.
    mapView.setMaximumFps((if (captureScreenState.isFullScreenMap()) MapViewFpsLevel.MEDIUM else MapViewFpsLevel.LOW).rate)

    // The list is rebuilt on each recomposition and handed to ExploreMap as an immutable copy.
    val highlightFilters = mutableListOf<HighlightCaptureFilter>()
    // With the playground enabled, only the WVPS filter is added. The cast expects the WVPS entry
    // to be a WvpsFeature.
    if (PlaygroundManagerImpl.isEnabled()) {
        val wvpsFeature = PlaygroundManagerImpl.features[Feature.WVPS] as WvpsFeature
        val sequenceVpsResult by wvpsFeature.sequenceVpsResultFlow.collectAsStateWithLifecycle()
        highlightFilters += HighlightCaptureFilter.WvpsFilter(sequenceVpsResult)
    } else {
        highlightFilters += HighlightCaptureFilter.OnlyEdges
        // Blocked addresses become LatLng areas. Their color is resolved against the activity
        // theme.
        highlightFilters += HighlightCaptureFilter.BlockedAddresses(
            areas = mapViewModel.blockedAddresses.map { LatLng(it.latitude, it.longitude) },
            color = resources.getColor(R.color.blocked_address_red_area, activity.theme)
        )
        val userState = cameraScreenViewModel.userState.collectAsStateWithLifecycle().value

        // The per-user filter is added only for a logged-in user, keyed on that user's id.
        if (userState is UserState.LoggedIn) {
            highlightFilters += HighlightCaptureFilter.UserFilter(
                userId = userState.user.userId,
            )
        }

        val sequencesOfImages = mapViewModel.sequencesOfImages.collectAsStateWithLifecycle().value
        // Not-uploaded captures are highlighted in bright red, with 3.0 thick lines and 4.0 circles.
        highlightFilters += HighlightCaptureFilter.LocationFilter(
            id = NOT_UPLOADED_CAPTURES_ID,
            locations = sequencesOfImages,
            lineThickness = 3.0f,
            circleRadius = 4.0f,
            color = MaterialTheme.colorScheme.getMapBrightRed().toArgb()
        )
    }

    val configuration = LocalConfiguration.current
    val screenOrientation = configuration.orientation
    // Compose aspect ratios are width over height. With an aspect of 4/3, landscape gives 1.33 and
    // portrait gives 1/(4/3) = 0.75. In portrait, matchHeightConstraintsFirst sizes from the
    // height first.
    val aspectRatio = cameraScreenViewModel.cameraAspectRatio.aspect
    Box(
        modifier = Modifier
            .layoutId("map")
            .then(
                if (captureScreenState.isFullScreenMap()) {
                    // The full-screen map gets the default drawing order and no aspect ratio or
                    // shadow, so it takes the whole size the parent gives.
                    Modifier.zIndex(brisariaDrawingOrder.default)
                } else {
                    // As a small preview it is drawn above the camera content at card level. clip
                    // = true trims the map to the extraSmall shape.
                    Modifier
                        .zIndex(brisariaDrawingOrder.card8)
                        .aspectRatio(
                            ratio =
                                if (screenOrientation.isLandscape()) aspectRatio
                                else 1 / aspectRatio,
                            matchHeightConstraintsFirst = screenOrientation.isPortrait()
                        )
                        .shadow(
                            elevation = brisariaElevation.card8,
                            shape = brisariaShapes.extraSmall,
                            clip = true
                        )
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Attribution shows only on the full-screen map. The selection and tracking handlers do nothing,
        // and they are remembered so ExploreMap gets the same lambda instances on every
        // recomposition.
        ExploreMap(
            position = null,
            displayMarker = false,
            imagePosition = null,
            imageRotation = 0f,
            mapStyle = mapViewModel.currentMapStyle,
            selectedSequenceId = null,
            colorByAge = colorByAge,
            mapView = mapView,
            trackingMode = trackingMode,
            highlightFilters = highlightFilters.toImmutableList(),
            mapAttribution = MapAttribution.Builder()
                .showAttribution(captureScreenState.isFullScreenMap())
                .alignment(Alignment.BottomEnd)
                .build(),
            externalOrientation = captureDevice.orientation,
            externalLocationTracker = captureDevice.locationTracker,
            screen = AppScreen.CAMERA,
            onImageSelected = remember { { _, _ -> } },
            onTracking = remember { { } }
        )
    }
}

/**
 * Placeholder drawn in the "map" slot instead of the live preview. It is kept square, sized from
 * the height first in portrait, and rotated 90 degrees in portrait only.
 */
@Composable
fun DrawMapButton() {
    val configuration = LocalConfiguration.current
    val screenOrientation = configuration.orientation
    Image(
        painter = painterResource(id = R.drawable.ic_map_placeholder),
        contentDescription = "Show map fullscreen button",
        modifier =
            Modifier
                .zIndex(brisariaDrawingOrder.card8)
                .layoutId("map")
                .aspectRatio(
                    ratio = 1f,
                    matchHeightConstraintsFirst = screenOrientation.isPortrait()
                )
                .then(
                    if (screenOrientation.isPortrait()) {
                        Modifier.rotate(90f)
                    } else {
                        Modifier
                    }
                ),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Floating button that calls toggleCameraMapColorByAge. The click lambda is remembered per
 * MapViewModel, so it keeps the same instance until the view model changes. The icon shows the
 * colorByAge value passed in and is tinted with onSurface.
 */
@Composable
fun ColorByAgeButton(mapViewModel: MapViewModel, colorByAge: Boolean) {
    FloatingActionButton(
        onClick = remember(mapViewModel) {
            { mapViewModel.toggleCameraMapColorByAge() }
        },
        modifier =
            Modifier
                .zIndex(brisariaDrawingOrder.button8)
                .layoutId("color by age button")
                .size(40.dp),
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Image(
            painterResource(
                id =
                    if (colorByAge) {
                        R.drawable.ic_time_on
                    } else {
                        R.drawable.ic_time_off
                    }
            ),
            "Color by age",
            colorFilter = ColorFilter.tint(
                MaterialTheme.colorScheme.onSurface
            )
        )
    }
}

/**
 * Floating button that calls toggleCameraMapNorthMode. While north mode is off, the whole button
 * rotates with the device azimuth.
 */
@Composable
fun CompassButton(
    mapViewModel: MapViewModel,
    cameraScreenViewModel: CameraScreenViewModel,
    northMode: Boolean,
) {
    // The azimuth flow is collected only when a capture device exists. Otherwise direction is
    // null.
    val direction = cameraScreenViewModel.deviceWrapper.device?.orientation?.azimuth?.collectAsStateWithLifecycle()?.value
    // In north mode the rotation is fixed at 0. Otherwise it follows the azimuth, for example 90
    // gives a 90-degree clockwise turn, and a null azimuth falls back to 0.
    val compassNorthMode = if (northMode) 0f else (direction ?: 0).toFloat()
    FloatingActionButton(
        onClick = remember(mapViewModel) {
            { mapViewModel.toggleCameraMapNorthMode() }
        },
        modifier =
            Modifier
                .zIndex(brisariaDrawingOrder.button8)
                .layoutId("compass button")
                .size(40.dp)
                .rotate(compassNorthMode),
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Image(
            painterResource(
                id =
                    R.drawable.ic_compass,
            ),
            null
        )
    }
}
