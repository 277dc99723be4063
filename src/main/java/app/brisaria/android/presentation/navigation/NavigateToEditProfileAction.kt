/*
 * Wraps navigation to the edit profile screen as a no-argument lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.profile.edit.navigateToEditProfile

private class NavigateToEditProfileAction(private val receiver: Any) :
  () -> Unit {
  /**
   * The receiver must be a NavController, or the cast throws.
   */
  override fun invoke() {
    (receiver as NavController).navigateToEditProfile()
  }
}
