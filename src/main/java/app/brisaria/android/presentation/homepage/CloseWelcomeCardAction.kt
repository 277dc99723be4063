/*
 * Callback that has the homepage view model close the welcome card.
 */
package app.brisaria.android.presentation.homepage

class CloseWelcomeCardAction(
  private val homepageViewModel: HomepageViewModel,
) : () -> Unit {
  override fun invoke() {
    homepageViewModel.onCloseWelcomeCard()
  }
}
