/*
 * Draws the small filled "upload now" button of the upload reminder card, padded at the end by the
 * XS spacing token. Its click runs an UploadAllCapturesAction built from this object's state and
 * view models, so the login check there decides between uploading and the guest dialog.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import com.brisaria.app.R

class UploadReminderButtonContent(
  private val uiState: HomepageViewModel.HomepageUiState,
  private val homepageViewModel: HomepageViewModel,
  private val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
  private val guestDialogViewModel: GuestDialogViewModel,
) {
  @Composable
  fun AnimatedVisibilityScope.UploadReminderButton() {
    BrisariaButton(
      type = BrisariaButtonVisualType.EXTRA_SMALL_FILL_FLEXIBLE,
      text = stringResource(R.string.upload_reminder_card_button_upload_now),
      onClick = UploadAllCapturesAction(uiState, homepageViewModel, automaticUploadDialogViewModel, guestDialogViewModel),
      modifier =
        Modifier
          .padding(end = brisariaSpacing.XS),
    )
  }
}
