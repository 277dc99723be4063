/*
 * Wraps popping the back stack as a no-argument lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavHostController

private class PopBackStackAction15(private val receiver: Any) : () -> Unit {
  /**
   * The receiver must be a NavHostController, or the cast throws.
   */
  override fun invoke() {
    (receiver as NavHostController).popBackStack()
  }
}
