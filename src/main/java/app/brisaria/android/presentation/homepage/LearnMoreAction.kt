/*
 * Callback that forwards a click to the injected learn-more navigation lambda.
 */
package app.brisaria.android.presentation.homepage

class LearnMoreAction(
  private val onNavigateToLearnMore: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onNavigateToLearnMore()
  }
}
