/*
 * Shows the live camera preview inside Compose, with a brief black shutter flash over it and, in
 * landscape UI, a red level line that follows how far the device is tilted. ViewFinder keeps one
 * PreviewTextureView, asks the view model to open the camera into it, and sizes it as either an
 * aspect-ratio fill or a 124dp thumbnail. It blurs the view in some states, then adds
 * FlashAnimation and LevelLine. LevelLine runs an endless loop that moves a shown tilt toward the
 * device tilt and hands it to drawLevel.
 */
package app.brisaria.android.presentation.camera.compose.viewfinder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.presentation.camera.compose.CameraVisibilityAnimation
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation
import app.brisaria.android.presentation.common.orientation.isLandscape
import app.brisaria.android.presentation.common.orientation.isPortrait

import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Value the level loop stores in place of a tilt to mean the line is hidden; the Canvas draws
 * nothing while it is set.
 */
private const val HIDE_TILT = -2

@Composable
fun ViewFinder(
    captureScreenState: State,
    cameraScreenViewModel: CameraScreenViewModel,
) {
    val context = LocalContext.current
    // Kept across recompositions so the camera opens into the same view that AndroidView shows.
    val previewView = remember { PreviewTextureView(context) }

    if (captureScreenState is State.DeviceAvailable) {
        // Keyed on a constant, so the camera opens once per entry into composition while the
        // device is available, after a 500ms delay.
        LaunchedEffect(true) {
            delay(500L)
            cameraScreenViewModel.openCamera(previewView)
        }
    }

    val screenOrientation = LocalConfiguration.current.orientation
    val deviceOrientation by cameraScreenViewModel.deviceOrientation.collectAsStateWithLifecycle()

    val cameraAspectRatio = cameraScreenViewModel.cameraAspectRatio.aspect
    val pipEnabled by cameraScreenViewModel.pictureInPicture.collectAsStateWithLifecycle()
    val tilted by cameraScreenViewModel.deviceTilted.collectAsStateWithLifecycle()
    val capturePaused by cameraScreenViewModel.autoSequenceState.collectAsStateWithLifecycle()

    // Fills by aspect ratio when picture-in-picture is on or the map is not full screen. Portrait
    // UI uses the inverse ratio and matches height first.
    val modifierAspectRatio: Modifier = if (pipEnabled || !captureScreenState.isFullScreenMap()) {
        Modifier
            .aspectRatio(
                if (screenOrientation.isLandscape()) cameraAspectRatio else 1 / cameraAspectRatio,
                screenOrientation.isPortrait(),
            ).then(
                if (pipEnabled) {
                    Modifier.clip(brisariaShapes.small)
                } else {
                    Modifier
                },
            )
    } else {
        // Otherwise a thumbnail, 124dp on one side. For a ratio of 4/3 the other side is 124 /
        // 1.333, about 93dp.
        val thumbnailSize = 124
        val camViewFinderSize =
            if (screenOrientation.isLandscape()) {
                Modifier.width(thumbnailSize.dp).height((thumbnailSize / cameraAspectRatio).dp)
            } else {
                Modifier.height(thumbnailSize.dp).width((thumbnailSize / cameraAspectRatio).dp)
            }
        camViewFinderSize
            .shadow(
                elevation = brisariaElevation.card8,
                shape = brisariaShapes.extraSmall,
                clip = true,
                ambientColor = DefaultShadowColor,
            ).zIndex(brisariaDrawingOrder.card8)
    }

    // Blurs when auto capture is paused, the device is tilted or it is held in any portrait
    // orientation. The blur is lighter over a full-screen map.
    val modifierBlur =
        if (capturePaused.isPaused() || tilted || deviceOrientation.isAnyPortrait()) {
            Modifier.blur(if (captureScreenState.isFullScreenMap()) 3.dp else 8.dp)
        } else {
            Modifier
        }

    // The factory only returns the remembered view, so recomposition never builds a new preview.
    AndroidView(
        factory = { previewView },
        modifier =
            Modifier
                .background(Color.Transparent)
                .layoutId("camera preview")
                .then(modifierAspectRatio)
                .then(modifierBlur),
    )
    FlashAnimation(cameraScreenViewModel = cameraScreenViewModel)
    if (screenOrientation.isLandscape()) {
        LevelLine(cameraScreenViewModel)
    }
}

/**
 * Covers the preview in black for 100ms on each shutter flash event.
 */
@Composable
fun FlashAnimation(cameraScreenViewModel: CameraScreenViewModel) {
    val delayTime = 100L
    var flashVisible by remember { mutableStateOf(false) }
    val flash by cameraScreenViewModel.shutterEventFlow.collectAsStateWithLifecycle()
    val fullScreen = cameraScreenViewModel.screenState
        .collectAsStateWithLifecycle()
        .let { it.value.isFullScreenViewFinder() }

    // Raised above other cards only when the view finder is not full screen.
    val modifierZIndex =
        if (fullScreen) {
            Modifier
        } else {
            Modifier.zIndex(brisariaDrawingOrder.card8)
        }

    // Restarts whenever the collected shutter event changes. Only a Flash event turns the overlay
    // on, then off again after the delay.
    LaunchedEffect(flash) {
        if (flash is CameraScreenViewModel.ShutterEvent.Flash) {
            flashVisible = true
            delay(delayTime)
            flashVisible = false
        }
    }

    if (flashVisible) {
        Box(
            modifier =
                Modifier
                    .layoutId("camera flash id")
                    .then(modifierZIndex)
                    .background(Color.Black),
        )
    }
}

/**
 * Device tilts in these ranges, within 7 degrees of 270 or 90, hide the level line.
 */
private val landscapeRange = 263..277
private val reverseLandscapeRange = 83..97

/**
 * Draws a red line through the canvas rotated by the tilt. In portrait UI it rotates by 360 -
 * tilt, otherwise by 270 - tilt, so a tilt of 270 in landscape UI gives a level line.
 */
fun DrawScope.drawLevel(
    tilt: Float,
    uiOrientationPortrait: Boolean,
    lineWidth: Float,
    deviceOrientation: Orientation.DeviceOrientation,
) {
    // Centre height, moved by one line width in landscape UI: up when the screen is landscape,
    // down otherwise.
    val hh = size.height * 0.5f + if (uiOrientationPortrait) 0f else if (deviceOrientation.isLandscape()) -lineWidth else lineWidth
    // Twice the width on each side, so the line still crosses the whole canvas after any rotation
    // about the centre.
    val w2 = size.width + size.width
    val rotateAngle = if (uiOrientationPortrait) 360 - tilt else 270 - tilt
    rotate(rotateAngle) {
        drawLine(
            Color(237, 73, 86),
            start = Offset(-w2, hh),
            end = Offset(w2, hh),
            strokeWidth = lineWidth,
        )
    }
}

@Composable
fun LevelLine(cameraScreenViewModel: CameraScreenViewModel) {
    val density = LocalDensity.current
    // The 3dp stroke is converted to pixels once, with the density of the first composition.
    val lineWidth = remember { with(density) { 3.dp.toPx() } }

    // The portrait rotation is used only in portrait UI with picture-in-picture off.
    val drawForPortrait =
        if (LocalConfiguration.current.orientation.isPortrait()) {
            !cameraScreenViewModel.pictureInPicture.collectAsStateWithLifecycle().value
        } else {
            false
        }

    val fullScreen = cameraScreenViewModel.screenState
        .collectAsStateWithLifecycle()
        .let { it.value.isFullScreenViewFinder() }

    // Starts from the device tilt at first composition. Afterwards only the loop below writes it,
    // and the Canvas reads it.
    val currentTiltState = remember { mutableStateOf(cameraScreenViewModel.deviceTilt) }
    var currentTilt by currentTiltState
    val deviceOrientation = cameraScreenViewModel.deviceOrientation.value

    // Moves the shown tilt towards the device tilt in small steps; the line is hidden near landscape.
    LaunchedEffect(cameraScreenViewModel) {
        delay(100)
        do {
            val deviceTilt = cameraScreenViewModel.deviceTilt
            // A tilt of -1 means no reading yet, so the loop waits longer before trying again.
            if (deviceTilt == -1) {
                delay(300)
            } else {
                when (deviceTilt) {
                    in landscapeRange -> {
                        currentTilt = HIDE_TILT
                    }

                    in reverseLandscapeRange -> {
                        currentTilt = HIDE_TILT
                    }

                    else -> {
                        // Coming back from hidden, the line jumps straight to the device tilt
                        // instead of stepping.
                        if (currentTilt == HIDE_TILT) {
                            currentTilt = deviceTilt
                        } else {
                            // Steps at most maxStep degrees the short way round the circle, and
                            // only when the gap is at least visibleChange. For example, current 10
                            // and device 350 give a gap of 340, more than 180, so the value goes
                            // to (10 - 1 + 360) % 360 = 9.
                            if (currentTilt < deviceTilt) {
                                val different = deviceTilt - currentTilt
                                if (different >= visibleChange) {
                                    if (different > 180) {
                                        currentTilt = (currentTilt - min(360 - different, maxStep) + 360) % 360
                                    } else {
                                        currentTilt += min(different, maxStep)
                                    }
                                }
                            } else {
                                val different = currentTilt - deviceTilt
                                // A gap of 1 degree is ignored, which keeps the line steady. With
                                // current 45 and device 40 the gap is 5, so the value goes down to
                                // 44.
                                if (different >= visibleChange) {
                                    if (different > 180) {
                                        currentTilt += min(360 - different, maxStep)
                                    } else {
                                        currentTilt -= min(different, maxStep)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // With a 100ms pause the line moves at most about 10 degrees a second.
            delay(100)
        } while (true)
    }

    // Shown only while the device is in a landscape orientation.
    CameraVisibilityAnimation(
        visible = deviceOrientation.isAnyLandscape(),
        modifier = Modifier.layoutId("camera level"),
    ) {
        // Clipped with the small shape when full screen. Otherwise it uses the extra-small shape
        // and the card drawing order, matching the thumbnail.
        val modifierClipping =
            Modifier.then(
                if (fullScreen) {
                    Modifier.clip(brisariaShapes.small)
                } else {
                    Modifier
                        .clip(brisariaShapes.extraSmall)
                        .zIndex(brisariaDrawingOrder.card8)
                },
            )

        Canvas(modifier = modifierClipping) {
            if (currentTilt == HIDE_TILT) return@Canvas
            drawLevel(currentTilt.toFloat(), drawForPortrait, lineWidth, cameraScreenViewModel.screenOrientation)
        }
    }
}

/**
 * Smallest gap between shown and device tilt, in degrees, that moves the line.
 */
private const val visibleChange = 2
/**
 * Largest change of the shown tilt per loop step, in degrees.
 */
private const val maxStep = 1
