/*
 * Stateless Compose UI for requesting a password-reset email, driven by a
 * ForgotPasswordViewModel.ForgotPassword state object and callback lambdas supplied by the caller.
 * ForgotPasswordScreen picks at most one error dialog to show, then fills a Scaffold with either
 * the email entry form or the check-your-email confirmation, depending on isCheckYourEmailShown.
 * The form forwards text edits, focus loss, the Done key and button taps upward and changes no
 * shared state itself, so nothing on screen changes until the caller supplies a new uiState. The
 * preview renders a default-constructed state with no-op callbacks.
 */
package app.brisaria.android.presentation.authentication.forgotpassword

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R

@Composable
fun ForgotPasswordScreen(
    uiState: ForgotPasswordViewModel.ForgotPassword,
    onSendEmail: () -> Unit,
    onOpenEmailApp: () -> Unit,
    onBackClick: () -> Unit,
    onNoInternetDialogPositiveClick: () -> Unit,
    onErrorDialogPositiveClick: () -> Unit,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
) {
    // The no-internet dialog takes precedence: if both isNoInternetErrorDialog and isErrorDialog
    // are true, only the no-internet dialog is shown. Confirming and dismissing both call the same
    // callback, and the dialog stays up for as long as the flag is true, so the caller has to
    // clear the flag for it to close.
    if (uiState.isNoInternetErrorDialog) {
        BrisariaBaseDialog(
            positiveButtonText = stringResource(R.string.ok),
            onPositiveButtonClicked = onNoInternetDialogPositiveClick,
            onDismissRequest = onNoInternetDialogPositiveClick,
            title = stringResource(R.string.forgot_password_error_dialog_title),
            message = stringResource(R.string.notification_upload_nonetwork_text),
        )
    } else if (uiState.isErrorDialog) {
        // A null errorDialogTitle falls back to the generic forgot-password error title, and a
        // null errorDialogText shows an empty message.
        BrisariaBaseDialog(
            positiveButtonText = stringResource(R.string.ok),
            onPositiveButtonClicked = onErrorDialogPositiveClick,
            onDismissRequest = onErrorDialogPositiveClick,
            title = uiState.errorDialogTitle ?: stringResource(R.string.forgot_password_error_dialog_title),
            message = uiState.errorDialogText ?: "",
        )
    }
    // The toolbar has an empty title and only provides back navigation; statusBarsPadding keeps it
    // clear of the system status bar.
    Scaffold(
        topBar = {
            BrisariaToolbar(
                modifier = Modifier.statusBarsPadding(),
                title = "",
                onBackClick = onBackClick,
            )
        },
        content = {
            if (uiState.isCheckYourEmailShown) {
                // Background and fillMaxHeight come before padding(it), so the surface colour
                // covers the whole content area while the children are inset by the Scaffold's
                // padding; this branch adds extra bottom spacing below its button.
                ForgotPasswordCheckEmail(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .fillMaxHeight()
                        .padding(it)
                        .padding(bottom = brisariaSpacing.medium),
                    uiState = uiState,
                    onOpenEmailApp = onOpenEmailApp,
                )
            } else {
                // Shown whenever the confirmation is not, including the initial default state used
                // by the preview.
                ForgotPasswordInputForm(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .fillMaxHeight()
                        .padding(it),
                    uiState = uiState,
                    onSendEmail = onSendEmail,
                    onEmailUpdate = onEmailUpdate,
                    onEmailFieldLostFocus = onEmailFieldLostFocus,
                )
            }
        },
    )
}

@Composable
fun ForgotPasswordInputForm(
    modifier: Modifier,
    uiState: ForgotPasswordViewModel.ForgotPassword,
    onSendEmail: () -> Unit,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
) {
    // Vertical scrolling keeps the header, field and button reachable on short screens or when the
    // keyboard takes up space.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        ForgotPasswordHeader(
            modifier = Modifier.padding(brisariaSpacing.large),
        )
        // The progress indicator and the input field share one centred Box, so the spinner appears
        // over the field's area while isLoading is true. The field is declared later and is drawn
        // above it.
        Box(contentAlignment = Alignment.Center) {
            if (uiState.isLoading) {
                BrisariaCircularProgressIndicator(
                    Modifier,
                    ProgressIndicatorDefaults.circularColor,
                    ProgressIndicatorDefaults.CircularStrokeWidth,
                )
            }
            // Local remembered flag, not part of uiState, that tracks whether the field had focus
            // at the previous focus event. It lets focus loss be told apart from a field that
            // never had focus.
            var emailHadFocus by remember { mutableStateOf(false) }
            // The field is disabled while loading. emailErrorText is a string resource id resolved
            // here, and null gives no supporting text. The Done key calls onSendEmail directly,
            // without the isLoading and isSendEnabled checks that gate the button.
            BrisariaInputField(
                modifier = Modifier
                    .padding(horizontal = brisariaSpacing.small)
                    .fillMaxWidth(),
                value = uiState.email ?: "",
                isError = uiState.isEmailError,
                label = stringResource(R.string.email),
                supportingText = uiState.emailErrorText?.let { stringResource(it) },
                enabled = !uiState.isLoading,
                keyboardType = KeyboardType.Email,
                onValueChange = onEmailUpdate,
                onFocusChanged = remember(onEmailFieldLostFocus) {
                    { focusState: FocusState ->
                        // Only fire if the text field previously had focus and has now lost it
                        if (emailHadFocus && !focusState.hasFocus) {
                            // Example: an initial report of hasFocus=false makes no call; tapping
                            // in reports true and makes no call; leaving reports false while
                            // emailHadFocus is true, so the callback runs exactly once. The lambda
                            // is remembered and keyed on the callback, so it is only rebuilt when
                            // a different callback is passed.
                            onEmailFieldLostFocus()
                        }
                        // Record the current state for next event
                        emailHadFocus = focusState.hasFocus
                    }
                },
                onDoneClicked = onSendEmail,
            )
        }

        // Enabled only when no request is loading and the state reports that sending is allowed.
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
            modifier = Modifier.padding(horizontal = brisariaSpacing.small, vertical = brisariaSpacing.XS),
            text = stringResource(R.string.forgot_password_send_email_button),
            isEnabled = !uiState.isLoading && uiState.isSendEnabled,
            onClick = onSendEmail,
        )
    }
}

/**
 * Shows the form's centred title and explanatory description, stacked with the shared spacing
 * tokens.
 */
@Composable
fun ForgotPasswordHeader(
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The title sits a preSmall gap below the padded top of the header and uses onSurface
        // colour for emphasis.
        Text(
            modifier = Modifier
                .padding(top = brisariaSpacing.preSmall)
                .fillMaxWidth(),
            text = stringResource(R.string.forgot_password_header_title),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = refTypography.titleLargeBold,
        )
        // The description uses the muted onSurfaceVariant colour and a smaller XS gap below the
        // title.
        Text(
            modifier = Modifier
                .padding(top = brisariaSpacing.XS)
                .fillMaxWidth(),
            text = stringResource(R.string.forgot_password_header_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular,
        )
    }
}

/**
 * Confirmation view shown after the reset email is requested: a title, a description that names
 * the address, and a text button that hands off to the caller to open an email app.
 */
@Composable
fun ForgotPasswordCheckEmail(
    modifier: Modifier = Modifier,
    uiState: ForgotPasswordViewModel.ForgotPassword,
    onOpenEmailApp: () -> Unit,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            modifier = Modifier
                .padding(top = brisariaSpacing.large),
            text = stringResource(R.string.forgot_password_check_email_header_title),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = refTypography.titleLargeBold,
        )
        // The email is passed as a format argument to the description string resource; a null
        // email is inserted as an empty string.
        Text(
            modifier = Modifier.padding(
                start = brisariaSpacing.large,
                top = brisariaSpacing.XS,
                end = brisariaSpacing.large,
            ),
            text = stringResource(R.string.forgot_password_check_email_description, uiState.email ?: ""),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular,
        )
        Spacer(Modifier.weight(1F))
        // No isEnabled is passed here, so the button's own default applies; the tap only calls
        // onOpenEmailApp.
        BrisariaButton(
            type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
            modifier = Modifier.padding(
                start = brisariaSpacing.small,
                top = brisariaSpacing.preSmall,
                end = brisariaSpacing.small,
            ),
            text = stringResource(R.string.forgot_password_open_email_button),
            onClick = onOpenEmailApp,
        )
    }
}

/**
 * Uses showSystemUi so the preview includes the status bar area that statusBarsPadding reserves.
 */
@Preview(showSystemUi = true)
@Composable
fun PreviewForgotPasswordScreen() {
    ForgotPasswordScreen(
        ForgotPasswordViewModel.ForgotPassword(),
        onSendEmail = {},
        onOpenEmailApp = {},
        onBackClick = {},
        onNoInternetDialogPositiveClick = {},
        onErrorDialogPositiveClick = {},
        onEmailUpdate = {},
        onEmailFieldLostFocus = {},
    )
}
