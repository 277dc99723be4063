/*
 * Draws the password-change request page from a UiState and three callbacks, and keeps no state of
 * its own. The caller's uiState decides three things: whether the open-email dialog appears, which
 * address the message names, and whether the reset button shows loading. Tapping the button only
 * calls onResetEmailClick, so any later change on screen must come from the caller supplying a new
 * UiState. In the dialog, the positive action goes to onNavigateToEmailApp, while the negative
 * action, dismissal and the toolbar back arrow all call onNavigateBack. A preview renders the
 * screen with a default UiState inside BrisariaTheme.
 */
package app.brisaria.android.presentation.account.password.request

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.account.password.request.RequestPasswordChangeViewModel.Companion.UiState
import com.brisaria.app.R

@Composable
fun RequestPasswordChangeScreen(
    uiState: UiState,
    onResetEmailClick: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToEmailApp: () -> Unit,
) {
    // The dialog is emitted alongside the page instead of replacing it, and only
    // showOpenEmailDialog controls it. Closing or dismissing it leaves the screen through
    // onNavigateBack rather than just hiding it.
    if (uiState.showOpenEmailDialog) {
        BrisariaBaseDialog(
            title = stringResource(R.string.password_reset_open_email_dialog_title),
            message = stringResource(R.string.password_reset_open_email_dialog_description),
            positiveButtonText = stringResource(R.string.change_password_open_email_button),
            negativeButtonText = stringResource(R.string.close),
            onPositiveButtonClicked = onNavigateToEmailApp,
            onNegativeButtonClicked = onNavigateBack,
            onDismissRequest = onNavigateBack,
        )
    }
    // The system-bar paddings come after background, so the surface colour also fills the area
    // behind the status and navigation bars while the content stays inset from them.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color = MaterialTheme.colorScheme.surface)
                .statusBarsPadding()
                .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The max width of 740dp, combined with TopCenter alignment, centres the content on wide
        // screens; for example, a 1000dp-wide window leaves 130dp on each side.
        Column(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 740.dp)
                    .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BrisariaToolbar(
                onBackClick = onNavigateBack,
                title = stringResource(R.string.settings_setting_change_password),
            )
            // The two padding modifiers stack, so the top inset is XXL plus small and the other
            // three sides get small.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(top = brisariaSpacing.XXL)
                        .padding(all = brisariaSpacing.small),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_change_password_lock_icon),
                    contentDescription = "Change password icon, unlocked lock",
                    modifier = Modifier.widthIn(max = 83.dp),
                )
                // The user's email is passed as the format argument of the string resource, so the
                // resource must contain a placeholder for it.
                Text(
                    modifier =
                        Modifier.padding(
                            start = brisariaSpacing.small,
                            end = brisariaSpacing.small,
                            top = brisariaSpacing.preSmall,
                            bottom = brisariaSpacing.small,
                        ),
                    text =
                        stringResource(
                            R.string.change_password_request_for_user,
                            uiState.userEmail,
                        ),
                    textAlign = TextAlign.Center,
                    style = refTypography.bodyLargeRegular,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The loading look follows uiState.isLoading, so the caller has to set and clear
                // that flag around the reset request.
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
                    modifier = Modifier.padding(vertical = brisariaSpacing.small),
                    text = stringResource(R.string.change_password_reset_link),
                    isLoading = uiState.isLoading,
                    onClick = onResetEmailClick,
                )
            }
        }
    }
}

@Preview
@Composable
fun InitiatePasswordChangeScreenPreview() {
    // The callbacks are no-ops, so the dialog appears in the preview only if UiState's defaults
    // enable showOpenEmailDialog.
    BrisariaTheme {
        RequestPasswordChangeScreen(
            uiState = UiState(),
            onResetEmailClick = {},
            onNavigateBack = {},
            onNavigateToEmailApp = {},
        )
    }
}
