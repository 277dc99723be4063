/*
 * Decides what a profile image click does, checked in order: a logged-in user goes to their
 * profile by name and id, otherwise an enabled playground opens settings, otherwise the guest
 * dialog is shown.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.playground.PlaygroundManagerImpl
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

class ProfileImageClickAction(
  private val uiState: HomepageViewModel.HomepageUiState,
  private val onNavigateToProfile: (userName: String, userId: String?) -> Unit,
  private val onNavigateToSettings: () -> Unit,
  private val guestDialogViewModel: GuestDialogViewModel,
) : () -> Unit {
  override fun invoke() {
    if (uiState.isLoggedIn) {
      onNavigateToProfile(uiState.userName, uiState.userId)
    } else if (PlaygroundManagerImpl.isEnabled()) {
      onNavigateToSettings()
    } else {
      guestDialogViewModel.show()
    }
  }
}
