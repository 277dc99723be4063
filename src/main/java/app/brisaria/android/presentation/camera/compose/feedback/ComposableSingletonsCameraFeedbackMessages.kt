/*
 * Holds one shared composable lambda that draws the landscape rotation hint.
 */
package app.brisaria.android.presentation.camera.compose.feedback

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * A holder for singleton composable lambdas.
 */
object `ComposableSingletons$CameraFeedbackMessagesKt` {
  /**
   * Its receiver is AnimatedVisibilityScope so it can serve as animated-visibility content; the
   * scope goes unused.
   */
  internal val lambda_1: @Composable() (AnimatedVisibilityScope.() -> Unit) = {
      LandscapeHintSnackbar()
  }
}
