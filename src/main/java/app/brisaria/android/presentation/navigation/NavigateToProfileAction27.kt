/*
 * Wraps profile navigation as a lambda that takes a user name.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.profile.navigateToProfile

private class NavigateToProfileAction27(private val receiver: Any) : (String) -> Unit {
  /**
   * The receiver must be a NavController, or the cast throws.
   */
  override fun invoke(userName: String) {
    (receiver as NavController).navigateToProfile(userName = userName)
  }
}
