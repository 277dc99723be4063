/*
 * Callback that forwards a click to the injected leaderboard navigation lambda.
 */
package app.brisaria.android.presentation.homepage

class NavigateToLeaderboardAction(
  private val onNavigateToLeaderboard: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onNavigateToLeaderboard()
  }
}
