/*
 * Supplies a composable that takes a Boolean and renders nothing.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.runtime.Composable

internal val CameraScreenRouteLambda: @Composable (Boolean) -> Unit = {}
