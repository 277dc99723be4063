/*
 * Renders capture statistics from the camera view model as animated-visibility content. Each
 * invocation collects the capture duration and captured distance flows as lifecycle-aware state.
 * It converts the duration to an Int and the distance to a Double. It then shows
 * CameraDistanceCapturedStats only while the stored screen state reports a capture in progress and
 * the stored orientation is landscape.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.isLandscape

internal class CameraVisibilityAnimationContent(
    private val viewModel: CameraScreenViewModel,
    private val captureScreenState: State,
    private val screenOrientation: Int,
) {
  @Composable
  operator fun invoke(cameraVisibilityAnimation: AnimatedVisibilityScope) {
    val duration =
        viewModel.captureDurationSeconds.collectAsStateWithLifecycle().value.toInt()
    val distance =
        viewModel.distanceCaptured.collectAsStateWithLifecycle().value.toDouble()
    // The screen state and the orientation are plain constructor values, not collected state, so
    // this branch reacts only to values fixed when the instance was built.
    if (captureScreenState.isInCapture() && screenOrientation.isLandscape()) {
      CameraDistanceCapturedStats(
          viewModel = viewModel,
          durationInSeconds = duration,
          distanceInMeters = distance,
      )
    }
  }
}
