/*
 * Draws the camera screen's children inside a MotionLayout scope, choosing them from the capture
 * state, the view model's flows and the orientation. Each call first marks the tracker state and
 * may claim the composition source, then draws the viewfinder and the map. In picture-in-picture
 * mode only a recording icon follows. Otherwise the controls, the overlays, an optional manual
 * capture button, the zoom switch and the distance counter are added.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.InvalidationStrategy
import androidx.constraintlayout.compose.MotionLayoutScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.camera.compose.map.MapView
import app.brisaria.android.presentation.camera.compose.viewfinder.ViewFinder
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation

/**
 * Holds every input as a field so that invoke, which runs as the MotionLayout content, can read
 * them during composition.
 */
internal class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val invalidationStrategy: InvalidationStrategy,
    private val compositionSource: Ref<CompositionSource>,
    private val changedOuter: Int,
    private val captureScreenState: State,
    private val viewModel: CameraScreenViewModel,
    private val screenOrientation: Int,
    private val onBackPressed: () -> Unit,
    private val deviceOrientation: Orientation.DeviceOrientation,
    private val pipEnabled: androidx.compose.runtime.State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: MotionLayoutScope) {
        // Record that the content ran in this composition
        contentTracker.value = Unit

        // The source is set to Content only when no observed-state callback is set and the source
        // is still Unknown, so a value that is already set is never overwritten here.
        if (null == invalidationStrategy.onObservedStateChange &&
            compositionSource.value == CompositionSource.Unknown
        ) {
            compositionSource.value = CompositionSource.Content
        }

        ViewFinder(captureScreenState, viewModel)
        MapView(captureScreenState, viewModel)
        // pipEnabled is read as state, so toggling picture-in-picture recomposes this block and
        // swaps the lone rec icon for the full control set.
        if (pipEnabled.value) {
            RecIcon(captureScreenState)
        } else {
            AdditionalUiElements(captureScreenState, screenOrientation)
            CaptureButton(state = captureScreenState, viewModel = viewModel)
            ZoomMapOverlay(captureScreenState, viewModel)
            Overlays(captureScreenState, onBackPressed, viewModel)
            val isManualCaptureEnabled by viewModel.manualCaptureEnabled.collectAsStateWithLifecycle()
            // && binds before ||, so the button shows when manual capture is on in landscape, or
            // whenever the playground capability forces it; for example, portrait with the force
            // flag set still shows it.
            if (isManualCaptureEnabled && deviceOrientation.isAnyLandscape() ||
                PlaygroundManagerImpl.capabilities.manualCaptureButtonPresenceForced()
            ) {
                ManualCaptureButton(captureScreenState, viewModel)
            }

            // Reading value here recomposes this block each time the view model emits a new zoom
            // state.
            val zoomLevelState = viewModel.zoomLevel.collectAsStateWithLifecycle().value

            // Until a zoom state is emitted, no zoom switch is composed.
            if (zoomLevelState == null) {
                // Skip
            } else {
                if (zoomLevelState.availableZoomLevels.size > 1) {
                    // Only offer the switch when more than one zoom level is available
                    CameraVisibilityAnimation(
                        visible =
                            captureScreenState.isFullScreenViewFinder() &&
                                deviceOrientation.isAnyLandscape() &&
                                !captureScreenState.isInCapture(),
                        modifier = Modifier.layoutId("zoomLevelId"),
                    ) {
                        // Visibility needs a full-screen viewfinder, a landscape orientation and
                        // no capture in progress; the content checks full screen again on its own.
                        ZoomLevelVisibilityContent(
                            captureScreenState,
                            zoomLevelState,
                            viewModel,
                        ).invoke(this)
                    }
                }
            }

            // The counter shows only while a capture runs; the layoutId must match the id used in
            // the motion layout's constraint sets.
            CameraVisibilityAnimation(
                visible = captureScreenState.isInCapture(),
                modifier = Modifier.layoutId("distanceCounterId"),
                content = {
                    DistanceCounter(
                        viewModel = viewModel,
                        captureState = captureScreenState,
                        orientation = screenOrientation,
                    )
                },
            )
        }
    }
}
