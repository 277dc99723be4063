/*
 * Wraps navigation to the authentication selection screen as a no-argument lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.authentication.entry.navigateToAuthenticationSelection

private class NavigateToAuthenticationSelectionAction(private val receiver: Any) :
  () -> Unit {
  /**
   * The receiver must be a NavController, or the cast throws.
   */
  override fun invoke() {
    (receiver as NavController).navigateToAuthenticationSelection()
  }
}
