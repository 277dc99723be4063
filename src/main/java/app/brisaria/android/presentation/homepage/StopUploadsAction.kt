/*
 * Callback that has the homepage view model stop uploads.
 */
package app.brisaria.android.presentation.homepage

class StopUploadsAction(
  private val homepageViewModel: HomepageViewModel,
) : () -> Unit {
  override fun invoke() {
    homepageViewModel.stopUploads()
  }
}
