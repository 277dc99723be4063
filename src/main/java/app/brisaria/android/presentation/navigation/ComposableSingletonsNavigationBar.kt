package app.brisaria.android.presentation.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import com.brisaria.app.R

/**
 * Holds the Composable lambda for the camera navigation item in the Brisaria navigation bar.
 * It displays the camera icon with the "Camera" content description, tinted with the
 * onSecondaryFixed color.
 */
internal object `ComposableSingletons$NavigationBarKt` {
  /**
   * Held as a single value in this object, so every caller reuses the same lambda across
   * recompositions. The icon is fixed at 24 dp and takes its tint from the current theme.
   */
  internal val lambda_1: @Composable () -> Unit = {
      Icon(
          painter = painterResource(R.drawable.ic_camera_navigation_bar),
          contentDescription = "Camera",
          modifier = Modifier.size(24.dp),
          tint = MaterialTheme.colorScheme.onSecondaryFixed,
      )
    }
}
