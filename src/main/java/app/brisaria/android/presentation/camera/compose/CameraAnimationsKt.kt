/*
 * Wraps camera-screen content in two animations: a one-second fade for showing and hiding, and a
 * rotation that follows the physical device orientation. The rotation keeps the device angle
 * captured at the last configuration orientation change and subtracts it from an animated angle
 * that tracks the current device angle, so only turns the configuration has not already applied
 * are visible.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalConfiguration

import app.brisaria.android.presentation.common.orientation.Orientation

/**
 * Either skip flag sets that transition's duration to 0, so the change happens instantly.
 */
@Composable
public fun CameraVisibilityAnimation(
    visible: Boolean,
    modifier: Modifier = Modifier,
    skipEnterAnimation: Boolean = false,
    skipExitAnimation: Boolean = false,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
): Unit =
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter =
            fadeIn(
                animationSpec =
                    tween(
                        durationMillis = if (skipEnterAnimation) 0 else 1000,
                        delayMillis = 0
                    ),
                initialAlpha = 0f
            ),
        exit =
            fadeOut(
                animationSpec =
                    tween(
                        durationMillis = if (skipExitAnimation) 0 else 1000,
                        delayMillis = 0
                    ),
                targetAlpha = 0f
            ),
        content = content
    )

@Composable
public fun CameraRotationAnimation(
    modifier: Modifier = Modifier,
    deviceOrientation: Orientation.DeviceOrientation,
    content: @Composable (Modifier) -> Unit
) {
    val orientation = LocalConfiguration.current.orientation
    // Saved across recreation, so a change is detected against the last orientation handled.
    var previousOrientation by rememberSaveable { mutableStateOf(orientation) }
    var rotation by remember { mutableStateOf(calculateRotationDegrees(deviceOrientation)) }

    // On a configuration orientation change, counter-rotate by the new device rotation
    if (orientation != previousOrientation) {
        // Example: after a switch to a landscape configuration the snapshot becomes 90, the
        // animation settles at 90, and the net turn is 0.
        rotation = calculateRotationDegrees(deviceOrientation)
        previousOrientation = orientation
    }

    val rotationAnimated by animateFloatAsState(
        targetValue = calculateRotationDegrees(deviceOrientation),
        animationSpec = tween(1000),
        label = ""
    )

    // The net angle is rotationAnimated minus rotation; if the device turns landscape with no
    // configuration change, rotation stays 0 and the content turns to 90.
    val finalModifier = modifier
        .rotate(-rotation)
        .rotate(rotationAnimated)

    content(finalModifier)
}

/**
 * Maps device orientation to degrees; an orientation that matches none of the three checks gives
 * 0.
 */
private fun calculateRotationDegrees(current: Orientation.DeviceOrientation): Float =
    when {
        current.isLandscape() -> 90F
        current.isPortrait() -> 0F
        current.isLandscapeReverse() -> -90F
        else -> 0F
    }
