/*
 * Shows the request-password-change screen as a design-time preview using default UI state.
 */
package app.brisaria.android.presentation.account.password.request

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun requestPasswordChangeScreenContent() {
    // The callbacks do nothing, so the preview ignores input.
    RequestPasswordChangeScreen(
        uiState = RequestPasswordChangeViewModel.Companion.UiState(),
        onValidateEmail = { },
        onUpdateEmail = {},
        onSendResetPasswordEmailClick = {}
    )
}
