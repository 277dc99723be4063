/*
 * Draws an "Upload all" text label inside a Row. Clicking it runs an upload-or-sign-in action
 * built from the UI state and three view models. The action is remembered and rebuilt only when
 * one of those four inputs changes.
 */
package app.brisaria.android.presentation.capture.uploads

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel

@Suppress("unused")
internal class UploadAllButton(private val uiState:LocalCapturesUploadViewModel.LocalCapturesUploadUiState,
                      private val localCapturesUploadViewModel: LocalCapturesUploadViewModel,
                      private val automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
                      private val guestDialogViewModel: GuestDialogViewModel
) {

    @Composable
    fun RowScope.Content(){
        // All four values are keys, so a new UI state gives a new action. Without them, clicks
        // would keep using the first state captured.
        val onClick = remember(uiState,localCapturesUploadViewModel,
            automaticUploadDialogViewModel,guestDialogViewModel) {
            UploadOrSignInAction(uiState,localCapturesUploadViewModel,
                automaticUploadDialogViewModel,guestDialogViewModel)
        }

        Text(
            "Upload all",
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(brisariaSpacing.small),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.labelLarge
        )

    }
}
