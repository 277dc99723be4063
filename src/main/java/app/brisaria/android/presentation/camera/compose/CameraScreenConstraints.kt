/*
 * Builds the Compose ConstraintSet that places every camera-screen element, keyed by the string
 * ids declared below. The entry function creates one reference per id, then hands them all to
 * either the portrait or the landscape builder, chosen by the UI orientation. Each builder sizes
 * and positions the preview, the map, the buttons and the snackbars from screen dimensions and the
 * preview aspect ratio. Elements shared by both orientations (the flash, the level and the
 * recording icon) are constrained afterwards. The small anchor helpers at the end mirror start and
 * end when the device is held reversed in landscape.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.ConstraintSetScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.HorizontalAnchorable
import androidx.constraintlayout.compose.VerticalAnchorable
import androidx.constraintlayout.compose.Visibility

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation
import app.brisaria.android.presentation.common.orientation.isLandscape
import app.brisaria.android.presentation.common.orientation.isPortrait

/**
 * Log tag used only for the orientation debug line in cameraScreenConstraints.
 */
private const val TAG = "CameraScreenConstraint"

/**
 * Each id is passed to createRefFor, so a composable reaches its constraints only when its
 * layoutId equals the matching string exactly; renaming a value here without changing the
 * composable leaves that element unconstrained.
 */
const val uiCenterId = "uiCenterPoint"
const val snackbarId = "uiCenterBottomPoint"
const val recIconId = "uiCenterTopPoint"
const val captureButtonId = "capture button"
const val manualCaptureButtonId = "manual capture button"
const val mapId = "map"
const val cameraPreviewId = "camera preview"
const val cameraFlashId = "camera flash id"
const val cameraLevelId = "camera level"
const val zoomSwitchId = "zoomLevelId"
const val cameraStaticLevelId = "camera static level"
const val toggleColorByAgeButtonId = "color by age button"
const val compassButtonId = "compass button"
const val closeCameraButtonId = "close camera button"
const val settingsButtonId = "settings in camera button"
const val mapStateOverlayId = "map clickable overlay"
const val snackbarPortraitId = "snackbarPortraitId"
const val distanceCounterId = "distanceCounterId"

/**
 * Returns a fresh ConstraintSet for one combination of orientation, screen size, state and
 * picture-in-picture flag, so callers need a new set whenever any of these inputs change.
 */
@Suppress("CyclomaticComplexMethod")
fun cameraScreenConstraints(
    deviceOrientation: Orientation.DeviceOrientation,
    screenState: State,
    screenOrientation: Int,
    screenWidthDp: Int,
    screenHeightDp: Int,
    aspectRatio: Float,
    pipEnabled: Boolean
): ConstraintSet {
    return ConstraintSet {
        // Mirroring applies only when the device is reversed and the UI is laid out in the same
        // orientation family; a reversed device with a UI in the other orientation keeps the
        // normal anchors.
        val reverseLandscape =
            deviceOrientation.isLandscapeReverse() && screenOrientation.isLandscape()
        val reversePortrait =
            deviceOrientation.isPortraitReverse() && screenOrientation.isPortrait()

        BrisariaLogger.d(
            TAG,
            "DeviceOrientation " + deviceOrientation +
                ", ui landscape " + screenOrientation.isLandscape()
        )
        // References are created once here and shared by both orientation builders, so both
        // branches constrain the same ids.
        val captureButton = createRefFor(captureButtonId)
        val manualCaptureButton = createRefFor(manualCaptureButtonId)
        val map = createRefFor(mapId)
        val mapClickableOverlay = createRefFor(mapStateOverlayId)
        val cameraPreview = createRefFor(cameraPreviewId)
        val cameraFlash = createRefFor(cameraFlashId)
        val cameraStaticLevel = createRefFor(cameraStaticLevelId)
        val toggleColorByAge = createRefFor(toggleColorByAgeButtonId)
        val compass = createRefFor(compassButtonId)
        val cameraLevel = createRefFor(cameraLevelId)
        val cameraClose = createRefFor(closeCameraButtonId)
        val cameraSettings = createRefFor(settingsButtonId)
        val uiCenter = createRefFor(uiCenterId)
        val snackbar = createRefFor(snackbarId)
        val snackbarPortrait = createRefFor(snackbarPortraitId)
        val recIcon = createRefFor(recIconId)
        val zoomSwitch = createRefFor(zoomSwitchId)
        val distanceCounter = createRefFor(distanceCounterId)
        // The portrait branch receives no distanceCounter reference, so that element gets no
        // constraints while the UI is in portrait.
        if (screenOrientation.isLandscape()) {
            landscapeConstraint(
                screenState = screenState,
                screenWidth = screenWidthDp,
                screenHeight = screenHeightDp,
                aspectRatio = aspectRatio,
                captureButton = captureButton,
                pipEnabled = pipEnabled,
                toggleColorByAge = toggleColorByAge,
                compass = compass,
                map = map,
                mapClickableOverlay = mapClickableOverlay,
                cameraPreview = cameraPreview,
                cameraStaticLevel = cameraStaticLevel,
                cameraClose = cameraClose,
                cameraSettings = cameraSettings,
                uiCenter = uiCenter,
                snackbar = snackbar,
                snackbarPortrait = snackbarPortrait,
                manualCaptureButton = manualCaptureButton,
                zoomSwitch = zoomSwitch,
                distanceCounter = distanceCounter,
                reverse = reverseLandscape
            )
        } else {
            portraitConstraint(
                screenState = screenState,
                screenWidth = screenWidthDp,
                screenHeight = screenHeightDp,
                aspectRatio = aspectRatio,
                captureButton = captureButton,
                pipEnabled = pipEnabled,
                toggleColorByAge = toggleColorByAge,
                compass = compass,
                map = map,
                mapClickableOverlay = mapClickableOverlay,
                cameraPreview = cameraPreview,
                cameraStaticLevel = cameraStaticLevel,
                cameraClose = cameraClose,
                cameraSettings = cameraSettings,
                uiCenter = uiCenter,
                snackbar = snackbar,
                snackbarPortrait = snackbarPortrait,
                manualCaptureButton = manualCaptureButton,
                zoomSwitch = zoomSwitch,
                reverse = reversePortrait
            )
        }

        // Flash and level overlays are centred on the preview and fill its bounds, so they follow
        // the preview wherever the chosen branch has placed it.
        constrain(cameraFlash) {
            centerTo(cameraPreview)
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
        constrain(cameraLevel) {
            centerTo(cameraPreview)
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }

        // Recording icon sits at the top centre in both orientations.
        constrain(recIcon) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            top.linkTo(parent.top, brisariaSpacing.XXS)
        }
    }
}

@Suppress("CyclomaticComplexMethod", "LongParameterList")
private fun ConstraintSetScope.portraitConstraint(
    screenState: State,
    screenWidth: Int,
    screenHeight: Int,
    aspectRatio: Float,
    captureButton: ConstrainedLayoutReference,
    pipEnabled: Boolean,
    toggleColorByAge: ConstrainedLayoutReference,
    compass: ConstrainedLayoutReference,
    map: ConstrainedLayoutReference,
    mapClickableOverlay: ConstrainedLayoutReference,
    cameraPreview: ConstrainedLayoutReference,
    cameraStaticLevel: ConstrainedLayoutReference,
    cameraClose: ConstrainedLayoutReference,
    cameraSettings: ConstrainedLayoutReference,
    uiCenter: ConstrainedLayoutReference,
    snackbar: ConstrainedLayoutReference,
    snackbarPortrait: ConstrainedLayoutReference,
    manualCaptureButton: ConstrainedLayoutReference,
    zoomSwitch: ConstrainedLayoutReference,
    reverse: Boolean
) {
    // Portrait preview spans the screen width, so its height is width times aspectRatio; for width
    // 400, ratio 1.5 and height 800, previewHeight is 600 and previewBottomPosition, the gap below
    // the centred preview, is (800 - 600) / 2 = 100.
    val previewHeight = (screenWidth * aspectRatio).toInt()
    val previewBottomPosition = (screenHeight - previewHeight) / 2
    // Snackbars sit the preview gap plus a fixed offset above the bottom; in the example, 100 + 66
    // = 166dp.
    val snackbarMargin = previewBottomPosition + snackbarPaddingOffset
    // Colour-by-age and compass share the capture button's row, colour-by-age at the right edge
    // and compass to its left.
    constrain(toggleColorByAge) {
        end.linkTo(parent.end, brisariaSpacing.large)
        top.linkTo(captureButton.top)
        bottom.linkTo(captureButton.bottom)
    }
    constrain(compass) {
        end.linkTo(toggleColorByAge.start, brisariaSpacing.preSmall)
        top.linkTo(captureButton.top)
        bottom.linkTo(captureButton.bottom)
    }
    constrain(cameraClose) {
        end.linkTo(parent.end, brisariaSpacing.large)
        top.linkTo(parent.top, brisariaSpacing.large)
    }
    constrain(cameraSettings) {
        end.linkTo(cameraClose.end)
        top.linkTo(cameraClose.bottom, brisariaSpacing.small)
    }
    // Capture button sits half the preview gap above the bottom; with a gap of 100, shr 1 gives
    // 50dp, so the button lands midway in the strip below the preview.
    constrain(captureButton) {
        bottom.linkTo(
            parent.bottom,
            (previewBottomPosition shr 1).dp
        )
        centerHorizontallyTo(parent)
    }

    // Unless a full-screen map is showing without picture-in-picture, the preview is centred and
    // the map is a fixed-height thumbnail at the top start; otherwise the two swap. The branch
    // yields whichever element is the thumbnail, which the clickable overlay covers.
    val clickableLayer = if (pipEnabled || !screenState.isFullScreenMap()) {
        constrain(cameraPreview) {
            centerVerticallyTo(parent)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
        constrain(map) {
            top.linkTo(parent.top, brisariaSpacing.large)
            start.linkTo(parent.start, brisariaSpacing.small)
            height = Dimension.value(hMapSize.dp)
        }
        // Static level is kept invisible in portrait but still centred on the preview.
        constrain(cameraStaticLevel) {
            visibility = Visibility.Invisible
            centerTo(cameraPreview)
            height = Dimension.fillToConstraints
        }
        // uiCenter marks the centre of whichever element fills the screen.
        constrain(uiCenter) {
            centerTo(cameraPreview)
        }
        map
    } else {
        constrain(map) {
            centerTo(parent)
        }
        constrain(cameraPreview) {
            top.linkTo(parent.top, brisariaSpacing.large)
            start.linkTo(parent.start, brisariaSpacing.small)
        }
        constrain(uiCenter) {
            centerTo(parent)
        }
        cameraPreview
    }

    // Portrait keeps the landscape snackbar invisible and shows snackbarPortrait, both at the same
    // margin above the bottom.
    constrain(snackbar) {
        visibility = Visibility.Invisible
        centerHorizontallyTo(parent)
        bottom.linkTo(parent.bottom, snackbarMargin.dp)
    }

    constrain(snackbarPortrait) {
        centerHorizontallyTo(parent)
        bottom.linkTo(parent.bottom, snackbarMargin.dp)
    }

    // Overlay is centred on the thumbnail and fills its bounds, so taps on the small map or small
    // preview land on it.
    constrain(mapClickableOverlay) {
        centerTo(clickableLayer)
        width = Dimension.fillToConstraints
        height = Dimension.fillToConstraints
    }

    // Manual capture button is centred in the space between the left edge and the capture button,
    // on the capture button's vertical centre.
    constrain(manualCaptureButton) {
        start.linkTo(parent.start)
        end.linkTo(captureButton.start)
        centerVerticallyTo(captureButton)
    }
    // Zoom switch is invisible in portrait, anchored just inside the preview's bottom edge.
    constrain(zoomSwitch) {
        visibility = Visibility.Invisible
        centerHorizontallyTo(parent)
        bottom.linkTo(cameraPreview.bottom, brisariaSpacing.XS)
    }
}

@Suppress("CyclomaticComplexMethod", "LongParameterList")
private fun ConstraintSetScope.landscapeConstraint(
    screenState: State,
    screenWidth: Int,
    screenHeight: Int,
    aspectRatio: Float,
    captureButton: ConstrainedLayoutReference,
    pipEnabled: Boolean,
    toggleColorByAge: ConstrainedLayoutReference,
    compass: ConstrainedLayoutReference,
    map: ConstrainedLayoutReference,
    mapClickableOverlay: ConstrainedLayoutReference,
    cameraPreview: ConstrainedLayoutReference,
    cameraStaticLevel: ConstrainedLayoutReference,
    cameraClose: ConstrainedLayoutReference,
    cameraSettings: ConstrainedLayoutReference,
    uiCenter: ConstrainedLayoutReference,
    snackbar: ConstrainedLayoutReference,
    snackbarPortrait: ConstrainedLayoutReference,
    manualCaptureButton: ConstrainedLayoutReference,
    zoomSwitch: ConstrainedLayoutReference,
    distanceCounter: ConstrainedLayoutReference,
    reverse: Boolean
) {
    // Landscape preview spans the screen height, so its width is height times aspectRatio; for
    // width 900, height 400 and ratio 1.5, previewWidth is 600 and previewEndPosition, the x of
    // the centred preview's right edge, is 900 - (900 - 600) / 2 = 750.
    val previewWidth = (screenHeight * aspectRatio).toInt()
    val previewEndPosition = screenWidth - (screenWidth - previewWidth) / 2

    // Colour-by-age and compass are stacked from the top in the capture button's column.
    constrain(toggleColorByAge) {
        top.linkTo(parent.top, brisariaSpacing.large)
        start.linkTo(captureButton.start)
        end.linkTo(captureButton.end)
    }
    constrain(compass) {
        top.linkTo(toggleColorByAge.bottom, brisariaSpacing.preSmall)
        start.linkTo(captureButton.start)
        end.linkTo(captureButton.end)
    }
    // Close and settings buttons sit at the top start, settings after close; with reverse set both
    // use the opposite side so the row mirrors.
    constrain(cameraClose) {
        top.linkTo(parent.top, brisariaSpacing.large)
        startWithReverse(reverse)
            .linkTo(parent.startWithReverse(reverse), brisariaSpacing.large)
    }
    constrain(cameraSettings) {
        top.linkTo(cameraClose.top)
        startWithReverse(reverse)
            .linkTo(cameraClose.endWithReverse(reverse), brisariaSpacing.small)
    }
    // Capture button margin is half the strip beyond the preview minus a fixed size; in the
    // example ((900 - 750) shr 1) - 32 = 43dp from the end edge, or from the start edge when
    // reversed.
    constrain(captureButton) {
        endWithReverse(reverse).linkTo(
            parent.endWithReverse(reverse),
            (((screenWidth - previewEndPosition) shr 1) - hCaptureButtonSize).dp
        )
        centerVerticallyTo(parent)
    }

    // Same swap as portrait, but the thumbnail is pinned to the bottom start (mirrored when
    // reversed) with a fixed width instead of a fixed height.
    val clickableLayer: ConstrainedLayoutReference = if (pipEnabled || !screenState.isFullScreenMap()) {
        constrain(cameraPreview) {
            centerHorizontallyTo(parent)
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
        }
        constrain(map) {
            bottom.linkTo(parent.bottom, brisariaSpacing.small)
            startWithReverse(reverse)
                .linkTo(parent.startWithReverse(reverse), brisariaSpacing.large)
            width = Dimension.value(hMapSize.dp)
        }
        // Static level is visible in landscape and stretched across the preview's width.
        constrain(cameraStaticLevel) {
            visibility = Visibility.Visible
            centerTo(cameraPreview)
            width = Dimension.fillToConstraints
        }
        constrain(uiCenter) {
            centerTo(cameraPreview)
        }
        map
    } else {
        constrain(map) {
            centerTo(parent)
        }
        // In full-screen map mode the preview becomes the thumbnail in the slot the map otherwise
        // takes.
        constrain(cameraPreview) {
            bottom.linkTo(parent.bottom, brisariaSpacing.small)
            startWithReverse(reverse)
                .linkTo(parent.startWithReverse(reverse), brisariaSpacing.large)
            width = Dimension.value(hMapSize.dp)
        }
        constrain(uiCenter) {
            centerTo(parent)
        }
        cameraPreview
    }

    // Landscape shows the regular snackbar flush with the bottom, ignoring the portrait margin.
    constrain(snackbar) {
        visibility = Visibility.Visible
        centerHorizontallyTo(parent)
        bottom.linkTo(parent.bottom)
    }

    constrain(snackbarPortrait) {
        centerHorizontallyTo(parent)
        bottom.linkTo(parent.bottom)
    }

    constrain(mapClickableOverlay) {
        centerTo(clickableLayer)
        width = Dimension.fillToConstraints
        height = Dimension.fillToConstraints
    }

    // Manual capture button is centred in the space between the capture button and the bottom
    // edge, in the same column.
    constrain(manualCaptureButton) {
        bottom.linkTo(parent.bottom)
        top.linkTo(captureButton.bottom)
        centerHorizontallyTo(captureButton)
    }
    // Zoom switch is visible in landscape, vertically centred just inside the preview's end edge,
    // mirrored when reversed.
    constrain(zoomSwitch) {
        visibility = Visibility.Visible
        centerVerticallyTo(parent)
        endWithReverse(reverse).linkTo(cameraPreview.endWithReverse(reverse), brisariaSpacing.XS)
    }

    // Distance counter is constrained only here, at the top centre.
    constrain(distanceCounter) {
        centerHorizontallyTo(parent)
        top.linkTo(parent.top, brisariaSpacing.medium)
    }
}

// The helpers below swap the opposite anchors when the layout is mirrored.
private fun ConstrainScope.startWithReverse(reverse: Boolean): VerticalAnchorable {
    return if (reverse) {
        this.end
    } else {
        this.start
    }
}

private fun ConstrainScope.endWithReverse(reverse: Boolean): VerticalAnchorable {
    return if (reverse) {
        this.start
    } else {
        this.end
    }
}

/**
 * Reference versions return the target anchor a constrained side links to, while the
 * ConstrainScope versions above return the constrained element's own side; both swap only when
 * reverse is true.
 */
private fun ConstrainedLayoutReference.startWithReverse(
    reverse: Boolean
): ConstraintLayoutBaseScope.VerticalAnchor {
    return if (reverse) {
        this.end
    } else {
        this.start
    }
}

private fun ConstrainedLayoutReference.endWithReverse(
    reverse: Boolean
): ConstraintLayoutBaseScope.VerticalAnchor {
    return if (reverse) {
        this.start
    } else {
        this.end
    }
}

@Suppress("UnusedPrivateMember")
private fun ConstrainScope.topWithReverse(reverse: Boolean): HorizontalAnchorable {
    return if (reverse) {
        this.bottom
    } else {
        this.top
    }
}

private fun ConstrainScope.bottomWithReverse(reverse: Boolean): HorizontalAnchorable {
    return if (reverse) {
        this.top
    } else {
        this.bottom
    }
}

@Suppress("UnusedPrivateMember")
private fun ConstrainedLayoutReference.topWithReverse(
    reverse: Boolean
): ConstraintLayoutBaseScope.HorizontalAnchor {
    return if (reverse) {
        this.bottom
    } else {
        this.top
    }
}

private fun ConstrainedLayoutReference.bottomWithReverse(
    reverse: Boolean
): ConstraintLayoutBaseScope.HorizontalAnchor {
    return if (reverse) {
        this.top
    } else {
        this.bottom
    }
}

/**
 * Thumbnail size in dp: the map's height in portrait, and the width of the map or preview
 * thumbnail in landscape.
 */
private const val hMapSize = 124

/**
 * Subtracted in dp from the landscape capture button's end margin.
 */
private const val hCaptureButtonSize = 32

/**
 * Extra dp added to the portrait snackbar margin above the preview gap.
 */
private const val snackbarPaddingOffset = 66
