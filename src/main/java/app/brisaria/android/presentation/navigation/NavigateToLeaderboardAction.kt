/*
 * Wraps navigation to the leaderboard screen as a no-argument lambda.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavController

import app.brisaria.android.presentation.leaderboard.navigateToLeaderboard

private class NavigateToLeaderboardAction(private val receiver: Any) :
  () -> Unit {
  /**
   * The receiver must be a NavController, or the cast throws.
   */
  override fun invoke() {
    (receiver as NavController).navigateToLeaderboard()
  }
}
