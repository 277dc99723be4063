/*
 * Renders the email-and-password sign-in screen as stateless Compose UI: every value it shows
 * comes from a LoginViewModel.LoginState passed in, and every user action goes out through a
 * callback, so the caller owns all state changes. EmailLoginScreen picks which error dialog to
 * show, turns the emailConfirmation result into a snackbar message, and lays out the header, input
 * fields, forgot-password action, login button and sign-up link in a scrolling column.
 * EmailLoginInputFields tracks focus per field so that lost-focus callbacks fire only on a real
 * focus-to-blur change, and moves focus from email to password on the keyboard action. While
 * isLoading is true, a progress indicator appears over the fields, and the fields, buttons and
 * sign-up link are disabled.
 */
package app.brisaria.android.presentation.authentication.login

import android.text.SpannableString
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.autofill.autofill
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.components.inputfields.PasswordInputField
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.common.compose.IntentStatus
import app.brisaria.android.presentation.toAnnotatedString
import com.facebook.secure.html.SecureHtml
import com.brisaria.app.R

/**
 * The screen never clears the dialog flags or emailConfirmation itself. It only reports clicks and
 * the end of the confirmation effect, and the caller is expected to update the state in response.
 */
@Composable
fun EmailLoginScreen(
    uiState: LoginViewModel.LoginState,
    onSignUpClick: () -> Unit,
    onLoginClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    onBackClick: () -> Unit,
    onNoInternetDialogPositiveClick: () -> Unit,
    onErrorDialogPositiveClick: () -> Unit,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordFieldLostFocus: () -> Unit,
    onShowSnackbar: (String) -> Unit,
    onEmailConfirmed: () -> Unit
) {
    // The no-internet dialog takes precedence. When both isNoInternetErrorDialog and isErrorDialog
    // are true, only the no-internet dialog is shown, and the generic one can appear only after
    // the first flag is cleared.
    if (uiState.isNoInternetErrorDialog) {
        // Dismissing the dialog (back press or outside tap) runs the same callback as the OK
        // button, so a single handler covers both ways of closing it.
        BrisariaBaseDialog(
            title =
            stringResource(R.string.login_error_dialog_title),
            message =
            stringResource(R.string.make_sure_you_have_a_data_connection_sign_in),
            positiveButtonText = stringResource(R.string.ok),
            onPositiveButtonClicked = onNoInternetDialogPositiveClick,
            onDismissRequest = onNoInternetDialogPositiveClick
        )
    } else {
        if (uiState.isErrorDialog) {
            // Falls back to the generic login error title when the state supplies none. A null
            // message is passed to the dialog as an empty string.
            val errorDialogTitle =
                uiState.errorDialogTitle
                    ?: stringResource(R.string.login_error_dialog_title)
            val errorDialogMessage = uiState.errorDialogMessage ?: ""
            BrisariaBaseDialog(
                title = errorDialogTitle,
                message = errorDialogMessage,
                positiveButtonText = stringResource(R.string.ok),
                onPositiveButtonClicked = onErrorDialogPositiveClick,
                onDismissRequest = onErrorDialogPositiveClick
            )
        }
    }
    // Both strings are resolved here, outside LaunchedEffect, because stringResource is a
    // composable call and cannot run inside the effect's coroutine block.
    val emailUpdatedString = stringResource(R.string.email_verified_notification)
    val unableToConfirmEmail =
        stringResource(R.string.registration_confirm_email_failed_message)
    // Keyed on emailConfirmation, so the block runs on first composition and again each time that
    // value changes, not on every recomposition. For example, a change from NONE to SUCCESS shows
    // the verified message once and then calls onEmailConfirmed.
    LaunchedEffect(uiState.emailConfirmation) {
        when (uiState.emailConfirmation) {
            IntentStatus.SUCCESS -> {
                onShowSnackbar(emailUpdatedString)
            }

            IntentStatus.FAILURE -> {
                onShowSnackbar(unableToConfirmEmail)
            }

            IntentStatus.NONE -> {}
        }
        // This call runs for NONE too, including on first composition, so the caller is notified
        // even when no snackbar was shown.
        onEmailConfirmed()
    }
    // The toolbar gets an empty title and only the back action, which stays enabled during
    // loading.
    Scaffold(topBar = {
        BrisariaToolbar(modifier = Modifier.statusBarsPadding(), title = "", onBackClick = onBackClick)
    }) { paddingValues ->
        Column(
            modifier =
                Modifier.background(MaterialTheme.colorScheme.surface)
                    .fillMaxHeight()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            EmailLoginHeader(
                modifier =
                    Modifier.padding(top = brisariaSpacing.XS)
                        .fillMaxWidth()
                        .align(
                            Alignment.CenterHorizontally
                        )
            )
            Box(contentAlignment = Alignment.Center) {
                // The indicator is centred in the same Box as the input fields rather than
                // replacing them, so the fields keep their place in the layout while loading.
                if (uiState.isLoading) {
                    BrisariaCircularProgressIndicator(
                        modifier = Modifier,
                        color = ProgressIndicatorDefaults.circularColor,
                        strokeWidth = ProgressIndicatorDefaults.CircularStrokeWidth
                    )
                }
                EmailLoginInputFields(
                    modifier = Modifier.padding(top = brisariaSpacing.XS),
                    state = uiState,
                    onEmailUpdate = onEmailUpdate,
                    onEmailFieldLostFocus = onEmailFieldLostFocus,
                    onPasswordUpdate = onPasswordUpdate,
                    onPasswordFieldLostFocus = onPasswordFieldLostFocus,
                    onLoginClick = onLoginClick
                )
            }

            // Forgot password is gated only by loading, not by isLoginEnabled.
            BrisariaButton(
                type = BrisariaButtonVisualType.TEXT_PRIMARY_SMALL_FIXED,
                text = stringResource(R.string.login_forgot_password_button),
                isEnabled = !uiState.isLoading,
                onClick = onForgotPasswordClick
            )
            Spacer(modifier = Modifier.weight(1F))
            // The button needs both conditions. For example, isLoading=false with
            // isLoginEnabled=false keeps it disabled, and isLoading=true disables it whatever
            // isLoginEnabled holds.
            BrisariaButton(
                modifier =
                    Modifier.padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.XS
                    ),
                type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
                text = stringResource(R.string.login_button),
                isEnabled = !uiState.isLoading && uiState.isLoginEnabled,
                onClick = onLoginClick
            )
            // The sign-up message resource holds HTML markup. It is parsed as a static string,
            // wrapped in a SpannableString and converted to an AnnotatedString, so spans from the
            // markup carry over into Compose Text.
            val annotatedString: AnnotatedString =
                SpannableString(
                    SecureHtml.fromStaticStringNotFromUserInputHtml(
                        stringResource(R.string.signup_msg_underlined)
                    )
                ).toAnnotatedString()
            val source = MutableInteractionSource()

            // The whole full-width text is the sign-up tap target. Because clickable comes before
            // padding in the chain, the padded area also responds to taps, and the click is
            // disabled while loading.
            Text(
                modifier =
                    Modifier.clickable(
                        interactionSource = source,
                        indication = LocalIndication.current,
                        enabled = !uiState.isLoading,
                        onClick = onSignUpClick
                    )
                        .padding(brisariaSpacing.preSmall)
                        .padding(bottom = brisariaSpacing.medium)
                        .fillMaxWidth(),
                text = annotatedString,
                style = refTypography.bodyLargeRegular,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun EmailLoginHeader(modifier: Modifier) {
    // The Column aligns children to the start, but the logo is explicitly centred and both texts
    // fill the width with centred text, so the whole header renders centred.
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        // The size is set before clipping, so the circle shape cuts an 80 dp disc from the logo.
        Image(
            painter = painterResource(id = R.drawable.ic_brisaria),
            contentDescription = "Brisaria logo",
            modifier =
                Modifier.align(Alignment.CenterHorizontally)
                    .size(80.dp)
                    .clip(brisariaShapes.circleShape)
        )
        Text(
            modifier = Modifier.padding(top = brisariaSpacing.preSmall).fillMaxWidth(),
            text = stringResource(R.string.login_header_title),
            style = refTypography.titleLargeBold,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center
        )
        Text(
            modifier = Modifier.padding(top = brisariaSpacing.XS).fillMaxWidth(),
            text = stringResource(R.string.login_header_description),
            style = refTypography.bodyLargeRegular,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Null email or password in the state is shown as an empty field, and a non-null error resource id
 * is resolved to supporting text under the matching field.
 */
@Composable
fun EmailLoginInputFields(
    modifier: Modifier = Modifier,
    state: LoginViewModel.LoginState,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordFieldLostFocus: () -> Unit,
    onLoginClick: () -> Unit
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        // This requester is attached to the password field below, so the email field's IME action
        // can move focus there.
        val refPasswordField = FocusRequester()
        // Held in remembered state so the previous focus value survives recomposition. The
        // comparison in onFocusChanged depends on it.
        var hadEmailFieldFocus by remember { mutableStateOf(false) }
        // Autofilled usernames go through onEmailUpdate, the same path as typing, so filled and
        // typed values reach the caller identically.
        BrisariaInputField(
            modifier =
                Modifier.padding(horizontal = brisariaSpacing.small)
                    .fillMaxWidth()
                    .autofill(
                        autofillTypes =
                            listOf(
                                AutofillType.Username
                            ),
                        onFill = { email -> onEmailUpdate(email) }
                    ),
            value = state.email ?: "",
            isError = state.isEmailError,
            label = stringResource(id = R.string.email),
            supportingText = state.emailErrorText?.let { stringResource(id = it) },
            enabled = !state.isLoading,
            keyboardType = KeyboardType.Email,
            onValueChange = onEmailUpdate,
            onFocusChanged = { focusState ->
                // Report focus loss only after the field actually had focus
                if (hadEmailFieldFocus && !focusState.hasFocus) {
                    // Trace: focus in stores true, and focus out then sees true followed by false
                    // and reports once. A further unfocused callback sees false and reports
                    // nothing, which also keeps the initial unfocused report from counting as a
                    // loss.
                    onEmailFieldLostFocus()
                }
                hadEmailFieldFocus = focusState.hasFocus
            },
            onImeAction = { refPasswordField.requestFocus() }
        )
        // Separate state from the email field, so losing focus on one field is never attributed to
        // the other.
        var hadPasswordFieldFocus by remember { mutableStateOf(false) }
        // The focusRequester modifier links this field to refPasswordField, which is what the
        // email field's IME action targets.
        PasswordInputField(
            modifier =
                Modifier.focusRequester(refPasswordField)
                    .padding(horizontal = brisariaSpacing.small)
                    .fillMaxWidth()
                    .autofill(
                        autofillTypes =
                            listOf(
                                AutofillType.Password
                            ),
                        onFill = { password -> onPasswordUpdate(password) }
                    ),
            value = state.password ?: "",
            isError = state.isPasswordError,
            passwordSupportText = state.passwordErrorText?.let { stringResource(id = it) },
            enabled = !state.isLoading,
            onValueChange = onPasswordUpdate,
            onFocusChange = { focusState ->
                if (hadPasswordFieldFocus && !focusState.hasFocus) {
                    // Fires once per focus-to-blur change of this field. For example, moving from
                    // password back to email triggers this callback and not the email one.
                    onPasswordFieldLostFocus()
                }
                hadPasswordFieldFocus = focusState.hasFocus
            },
            onDoneClicked = onLoginClick
        )
    }
}

/**
 * Preview with a default LoginState and no-op callbacks. Which dialogs, errors or loading
 * indicator it shows depends on LoginState's default values.
 */
@Preview(showSystemUi = true)
@Composable
fun PreviewEmailLoginScreen() {
    EmailLoginScreen(
        uiState = LoginViewModel.LoginState(),
        onSignUpClick = {},
        onLoginClick = {},
        onForgotPasswordClick = {},
        onBackClick = {},
        onNoInternetDialogPositiveClick = {},
        onErrorDialogPositiveClick = {},
        onEmailUpdate = {},
        onEmailFieldLostFocus = {},
        onPasswordUpdate = {},
        onPasswordFieldLostFocus = {},
        onShowSnackbar = {},
        onEmailConfirmed = {}
    )
}
