/*
 * Draws one in-progress upload as a thin, full-width, rounded bar in the theme's tertiary color
 * over a surface-colored track. It is an AnimatedVisibilityScope extension, so it can only be
 * called inside animated-visibility content.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

class UploadProgressIndicatorContent(
  private val uploadInProgressItem: HomepageViewModel.UploadInProgressItem,
) {
  @Composable
  fun AnimatedVisibilityScope.UploadProgressIndicator() {
    LinearProgressIndicator(
      progress = UploadProgressFraction(uploadInProgressItem),
      modifier =
        Modifier
          .height(4.dp)
          .fillMaxWidth(),
      color = MaterialTheme.colorScheme.tertiary,
      trackColor = MaterialTheme.colorScheme.surface,
      strokeCap = StrokeCap.Round,
    )
  }
}
